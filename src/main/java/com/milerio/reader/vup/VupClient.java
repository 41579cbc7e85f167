/*
 * Adapts the native "rfid" library, loaded through JNA, to the IReader API. Nearly every instance
 * method passes the handle in _clientID to one native function. A zero return code becomes
 * APIResponse.ok carrying the converted result, and any other code goes to APIResponse.byCode.
 * Getters hand the library an out-parameter (IntByReference, PointerByReference, an enum holder or
 * a by-reference Structure), copy what it wrote into Java objects, and only then call the matching
 * free function for memory the library allocated. The static INSTANCE, the UDP auto-read callback
 * and the device-scan callback are shared by all instances; the nested Structure classes and
 * NativeMapped enums mirror the C types by field order and ordinal.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.sun.jna.Callback;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.DefaultTypeMapper;
import com.sun.jna.FromNativeContext;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeMapped;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.platform.EnumConverter;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VupClient implements IReader {
    /**
     * Length of the array placed in filter.data before get_filter and get_alarm, replacing the
     * 128-byte default the structure is created with.
     */
    public static final int MAX_FILTER_MASK_LEN = 64;
    /**
     * Connection handle passed back as the first argument of every per-connection native call; the
     * connect_* functions report a handle through an IntByReference, and this class only reads the
     * field, never assigns it, so it stays 0 unless a subclass sets it.
     */
    protected int _clientID;

    static {
        // Set before Native.load, the first JNA use in this class, so String arguments and String
        // structure fields are converted to and from native bytes as UTF-8.
        System.setProperty("jna.encoding", "UTF-8");

        Map<String, Object> options = new HashMap<>();
        // The mapper lets CLibrary methods declare Java enum parameters such as Baud or Port
        // directly; each listed enum is sent as an int by EnumConverter.
        options.put(Library.OPTION_TYPE_MAPPER, new RFIDTypeMapper());
        // Runs once when the class is initialised; if the library cannot be found, the error
        // escapes the static initializer and the class cannot be used afterwards.
        INSTANCE = Native.load("rfid", CLibrary.class, options);
    }

    /**
     * One Java method per exported C function, matched by name; most return an int status where
     * err_ok means success, and out-parameters are written only by the native side.
     */
    public interface CLibrary extends Library {
        @FieldOrder({ "length", "buffer" })
        class VariableSizedStructure extends Structure {
            public int length;
            public byte[] buffer;

            public VariableSizedStructure(String arg) {
                // One extra byte is reserved so the buffer ends in a zero byte: "1234567" gives
                // length 8 and an 8-byte buffer whose last byte stays 0.
                length = arg.length() + 1;
                buffer = new byte[length];
                System.arraycopy(arg.getBytes(), 0, buffer, 0, arg.length());
            }
        }

        String returnStringFromVariableSizedStructure(VariableSizedStructure structure);


        int get_equipment_mode(int clientId, IntByReference mode);

        Pointer core_version();

        /**
         * Called by udp_report_option.getIP, which hands the structure itself to the library and
         * takes back a String.
         */
        String internal_get_ip_from_udp_report_option(udp_report_option option);

        int get_udp_report_option(int clientId, udp_report_option.ByReference option);

        int set_udp_report_option(int clientId, udp_report_option.ByValue option);

        int connect_rs(String port, Baud baud, int address, IntByReference clientId);

        int connect_net(String ip, int port, TransportProtoType proto, IntByReference clientId);

        int connect_r2000_tcp(String ip, int port, IntByReference clientId);

        int connect_r2000_udp(String ip, int port, IntByReference clientId);

        int connect_r2000_rs(String port, Baud baud, int address, IntByReference clientId);

        void disconnect(int clientId);

        /**
         * The library stores a newly allocated char* in the out slot; callers copy it and release
         * it with c_free.
         */
        int get_version(int clientId, PointerByReference version);

        int get_baud(int clientId, Port port, StandardJavaCEnumByReference<Baud> baud);

        int set_baud(int clientId, Port port, Baud baud);

        int get_485_address(int clientId, IntByReference address);

        int set_485_address(int clientId, int address);

        int set_relay_status(int clientId, int relay, RelayStatus status);

        int get_relay_status(int clientId, int relay, StandardJavaCEnumByReference<RelayStatus> status);

        int get_relay_number(int clientId, IntByReference number);

        int get_relay_option(int clientId, int relay, relay_option.ByReference option);

        int set_relay_option(int clientId, int relay, relay_option.ByValue option);

        int get_buzz(int clientId, IntByReference status);

        int set_buzz(int clientId, int enable);

        int set_work_mode(int clientId, WorkMode mode);

        int get_work_mode(int clientId, StandardJavaCEnumByReference<WorkMode> mode);

        int set_power(int clientId, int ant, int power);

        int get_power(int clientId, int ant, IntByReference power);

        int get_freq_region(int clientId, StandardJavaCEnumByReference<FreqRegion> region);

        int set_freq_region(int clientId, FreqRegion region);

        int set_user_freq(int clientId, frequency_option.ByValue option);

        int get_user_freq(int clientId, frequency_option option);

        int get_inventory_ants(int clientId, int[] ants, IntByReference count);

        int set_inventory_ants(int clientId, int[] ants, int count);

        int factory(int clientId);

        int reboot(int clientId);

        int reset_wifi(int clientId);

        int set_time(int clientId, int year, int month, int day, int hour, int minute, int second);

        int get_time(int clientId, IntByReference year, IntByReference month, IntByReference day, IntByReference hour, IntByReference minute, IntByReference second);

        int set_tag_algorithm(int clientId, tag_algorithm.ByValue algorithm);

        int get_tag_algorithm(int clientId, tag_algorithm.ByReference algorithm);

        int set_filter(int clientId, filter.ByValue filter);

        int get_filter(int clientId, filter.ByReference filter);

        int set_tag_type_option(int clientId, tag_type_option.ByValue option);

        int get_tag_type_option(int clientId, tag_type_option.ByReference option);

        int get_network_param(int clientId, net_param.ByReference param);

        /**
         * The free_* functions take the address of a structure the matching get_* call filled, and
         * are called only after its fields are copied into Java objects.
         */
        void free_network_param(Pointer param);

        int set_network_param(int clientId, net_param.ByValue param);

        int get_mac(int clientId, PointerByReference mac);

        int set_mac(int clientId, String mac);

        int get_report_port_status(int clientId, Port port, IntByReference enable);

        int set_report_port_status(int clientId, Port port, int enable);

        int set_output_format(int clientId, output_format.ByValue format);

        int get_output_format(int clientId, output_format.ByReference format);

        int set_custom_report_content(int clientId, int fieldSeq, String content);

        int set_wg_option(int clientId, wg_option.ByValue option);

        int get_wg_option(int clientId, wg_option.ByReference option);

        int get_trigger_option(int clientId, int seq, trigger_condition condition);

        int set_trigger_option(int clientId, int seq, trigger_condition.ByValue condition);

        int get_id(int clientId, PointerByReference id);

        int get_reader_name(int clientId, PointerByReference name);

        int set_reader_name(int clientId, String name);

        int set_report_condition(int clientId, report_condition.ByValue condition);

        int get_report_condition(int clientId, report_condition condition);

        int set_heartbeat_option(int clientId, heartbeat_option.ByValue option);

        int get_heartbeat_option(int clientId, heartbeat_option option);

        int set_work_ant(int clientId, int ant);

        int get_ant_count(int clientId, IntByReference count);

        int get_custom_report_content(int clientId, int fieldSeq, PointerByReference content);

        /**
         * On success tags receives a pointer to an array of count tag pointers, read by
         * extractTagFromMemory and then released with free_tags.
         */
        int list6c(int clientId, MemoryBank bank, int address, int len, byte[] password, int passwordLen, PointerByReference tags, IntByReference count);

        void free_tags(Pointer tags);

        int read6c(int clientId, MemoryBank bank, int address, int len, byte[] epc, int epcLen, byte[] password, int passwordLen, byte[] data, IntByReference count);

        int write6c(int clientId, MemoryBank bank, int address, byte[] epc, int epcLen, byte[] data, int dataLen, byte[] password, int passwordLen);

        int lock6c(int clientId, LockMemory lockMemory, LockType lockType, byte[] epc, int epcLen, byte[] password, int passwordLen);

        int kill6c(int clientId, byte[] epc, int epcLen, byte[] killPassword, int killPasswordLen);

        int quick_write_epc(int clientId, byte[] epc, int epcLen, byte[] newEpc, int newEpcLen, byte[] password, int passwordLen);

        int list6b(int clientId, PointerByReference tags, IntByReference count);

        int read6b(int clientId, byte[] uid, int uidLen, int address, int len, byte[] data, IntByReference count);

        int write6b(int clientId, byte[] uid, int uidLen, int address, byte[] data, int dataLen);

        int lock6b(int clientId, byte[] uid, int uidLen, int address);

        int set_alarm(int clientId, filter.ByValue option);

        int get_alarm(int clientId, filter option);

        int set_fast_tid(int clientId, int enable);

        int get_fast_tid(int clientId, IntByReference enable);

        int get_trigger_number(int clientId, IntByReference number);

        /**
         * The callback object must stay strongly referenced for as long as the listener runs,
         * which is why the instance and static callback fields exist.
         */
        int start_listen_auto_read(int clientId, auto_read_callback callback);

        int stop_listen_auto_read(int clientId);

        int start_listen_udp_auto_read(String destIp, int destPort, auto_read_callback callback);

        void free_auto_read_output(auto_read_output.ByValue option);

        int stop_listen_udp_auto_read(String destIp, int destPort);

        int start_device_scan(rfid_device_scan_callback callback);

        void free_rfid_device(rfid_device.ByValue device);

        int stop_device_scan();

        /**
         * Releases strings the library allocated, as returned by get_version, get_mac, get_id,
         * core_version, error_description and similar calls.
         */
        void c_free(Pointer pointer);

        void free_heartbeat_option(Pointer option);

        int is_wifi_available(int clientId, IntByReference available);

        int is_4g_available(int clientId, IntByReference available);

        int is_wg_available(int clientId, IntByReference available);

        int is_super_net_if_available(int clientId, IntByReference available);

        int set_wifi_param(int clientId, wifi_param.ByValue param);

        int get_wifi_param(int clientId, wifi_param.ByReference param);

        void free_wifi_param(Pointer param);

        int set_super_net_if_param(int clientId, super_net_if_param.ByValue param);

        int get_super_net_if_param(int clientId, super_net_if_param.ByReference param);

        void free_super_net_if_param(Pointer param);

        int set_4g_param(int clientId, four_g_param.ByValue param);

        int get_4g_param(int clientId, four_g_param.ByReference param);

        void free_4g_param(Pointer param);

        Pointer error_description(int errorCode);

        void set_debug(int debug, int toFile);

        int start_s108_proxy();

        void stop_s108_proxy();

        int connect_local_s108(IntByReference clientId);

        /**
         * A constant in an interface is implicitly static and final; isOk and startS108Server
         * compare return codes against it.
         */
        int err_ok = 0;
    }

    /**
     * 自动模式每个条目返回的数据包都由不同的内容，由以下预定义的格式位表示对应位
     */
    public interface OutputFormatFlags {
        /**
         * auto_read_output 中的epc有效
         */
        int format_flag_epc = 0x1;
        /**
         * auto_read_output 中的tid有效
         */
        int format_flag_tid = 0x2;
        /**
         * auto_read_output 中的 user有效
         */
        int format_flag_user = 0x4;
        /**
         * auto_read_output 中的 rssi有效
         */
        int format_flag_rssi = 0x8;
        /**
         * auto_read_output 中的 ts 有效
         */
        int format_flag_ts = 0x10;
        /**
         * auto_read_output 中的 tagType 有效
         */
        int format_flag_tag_type = 0x20;
        /**
         * auto_read_output 中的 ip 有效
         */
        int format_flag_ip = 0x40;
        /**
         * auto_read_output 中的 ant 有效
         */
        int format_flag_ant = 0x80;

        /**
         * The custom flags occupy bits 26 to 30, with custom0 at the highest bit (0x40000000) and
         * custom4 at the lowest (0x4000000), leaving the bits between the ant flag and these free.
         */
        int format_flag_custom4 = 0x4000000;

        int format_flag_custom3 = 0x8000000;

        int format_flag_custom2 = 0x10000000;

        int format_flag_custom1 = 0x20000000;

        int format_flag_custom0 = 0x40000000;
    }

    /**
     * Only err_ok counts as success; every other return code, positive or negative, is treated as
     * a failure by the callers.
     */
    protected boolean isOk(int errorCode) {
        return errorCode == CLibrary.err_ok;
    }


    /**
     * 根据错误码消息
     *
     * @param errorCode 错误码
     * @return 错误描述文本
     */
    public static String getErrorMessage(int errorCode) {
        // The description comes back as library-allocated memory: it is copied into a Java String
        // first and freed second, since reading after c_free would touch released memory.
        Pointer pointer = INSTANCE.error_description(errorCode);
        String msg = pointer.getString(0);
        INSTANCE.c_free(pointer);
        return msg;
    }

    @Override
    public abstract APIResponse<Void> connect();

    @Override
    public APIResponse<Void> disconnect() {
        // The native disconnect returns nothing, so this always reports success.
        INSTANCE.disconnect(_clientID);
        return APIResponse.ok();
    }

    @Override
    public APIResponse<Void> setBaud(Port port, Baud baud) {
        int ret = INSTANCE.set_baud(_clientID, port, baud);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Baud> getBaud(Port port) {
        // The holder is created with the enum class so it can turn the int the library writes back
        // into a Baud constant.
        StandardJavaCEnumByReference<Baud> baud = new StandardJavaCEnumByReference<>(Baud.class);
        int ret = INSTANCE.get_baud(_clientID, port, baud);
        if (isOk(ret)) {
            return APIResponse.ok(baud.getEnum());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setRs485Address(int address) {
        int ret = INSTANCE.set_485_address(_clientID, address);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Integer> getRs485Address() {
        IntByReference address = new IntByReference();
        int ret = INSTANCE.get_485_address(_clientID, address);
        if (isOk(ret)) {
            // The value is copied out of the IntByReference only on success; on failure its
            // contents are not used.
            return APIResponse.ok(address.getValue());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<String> getVersion() {
        PointerByReference p = new PointerByReference();
        int ret = INSTANCE.get_version(_clientID, p);
        if (isOk(ret)) {
            // p.getPointer() is the address of the out slot and getPointer(0) reads the char* the
            // library stored there; the string is copied before c_free releases it.
            String s = p.getPointer().getPointer(0).getString(0);
            INSTANCE.c_free(p.getPointer().getPointer(0));
            return APIResponse.ok(s);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setRelay(int relay, RelayStatus status) {
        int ret = INSTANCE.set_relay_status(_clientID, relay, status);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<RelayStatus> getRelay(int relay) {
        // Same holder pattern as getBaud, typed for RelayStatus.
        StandardJavaCEnumByReference<RelayStatus> status = new StandardJavaCEnumByReference<>(RelayStatus.class);
        int ret = INSTANCE.get_relay_status(_clientID, relay, status);
        if (isOk(ret)) {
            return APIResponse.ok(status.getEnum());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Integer> getRelayNumber() {
        IntByReference number = new IntByReference();
        int ret = INSTANCE.get_relay_number(_clientID, number);
        if (isOk(ret)) {
            return APIResponse.ok(number.getValue());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Integer> getTriggerNumber() {
        IntByReference number = new IntByReference();
        int ret = INSTANCE.get_trigger_number(_clientID, number);
        if (isOk(ret)) {
            return APIResponse.ok(number.getValue());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setBuzz(boolean enable) {
        // Booleans are sent to the native side as 1 or 0.
        int ret = INSTANCE.set_buzz(_clientID, enable ? 1 : 0);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Boolean> getBuzz() {
        IntByReference status = new IntByReference();
        int ret = INSTANCE.get_buzz(_clientID, status);
        if (isOk(ret)) {
            // Any non-zero status counts as enabled here, whereas getFastTID and getReportPort
            // accept only exactly 1.
            return APIResponse.ok(status.getValue() != 0);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<WorkMode> getWorkMode() {
        StandardJavaCEnumByReference<WorkMode> mode = new StandardJavaCEnumByReference<>(WorkMode.class);
        int ret = INSTANCE.get_work_mode(_clientID, mode);
        if (isOk(ret)) {
            return APIResponse.ok(mode.getEnum());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setWorkMode(WorkMode mode) {
        int ret = INSTANCE.set_work_mode(_clientID, mode);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> setPower(byte ant, byte power) {
        // The byte arguments widen to int with sign extension, so an ant or power above 127,
        // stored in a byte as negative, reaches the library as a negative int, for example 200
        // arriving as -56.
        int ret = INSTANCE.set_power(_clientID, ant, power);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Byte> getPower(byte ant) {
        IntByReference power = new IntByReference();
        int ret = INSTANCE.get_power(_clientID, ant, power);
        if (isOk(ret)) {
            // The cast keeps only the low 8 bits: a power of 30 stays 30, while 300 would become
            // 44.
            return APIResponse.ok((byte) power.getValue());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setFreqRegion(FreqRegion freq) {
        int ret = INSTANCE.set_freq_region(_clientID, freq);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<FreqRegion> getFreqRegion() {
        StandardJavaCEnumByReference<FreqRegion> region = new StandardJavaCEnumByReference<>(FreqRegion.class);
        int ret = INSTANCE.get_freq_region(_clientID, region);
        if (isOk(ret)) {
            return APIResponse.ok(region.getEnum());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setUserFreq(FrequencyOption option) {
        // Translates the Java FrequencyOption into the native frequency_option field by field;
        // enums are matched by constant name, not by ordinal.
        frequency_option.ByValue p = new frequency_option.ByValue();
        // A region not listed in these cases leaves p.region unset.
        switch (option.region) {
            case RegionUSA:
                p.region = freq_region.region_usa;
                break;
            case RegionEU:
                p.region = freq_region.region_eu;
                break;
            case RegionCN:
                p.region = freq_region.region_cn;
                break;
            case RegionUSER:
                p.region = freq_region.region_user;
                break;
        }
        p.freq_space = option.freqSpace;
        p.start_freq_seq = option.startFreqSeq;
        p.end_freq_seq = option.endFreqSeq;
        p.freq_count = option.freqCount;
        p.start_freq = option.startFreq;
        // The settingType switch runs after the region was set, so User overrides it: a RegionEU
        // option with settingType User is sent with region_user.
        switch (option.settingType) {
            case User:
                p.setting_type = freq_setting_type.freq_setting_user;
                p.region = freq_region.region_user;
                break;
            case InRegion:
                p.setting_type = freq_setting_type.freq_setting_in_region;
                break;
            case InRegionAuto:
                p.setting_type = freq_setting_type.freq_setting_in_region_auto;
                break;
        }

        // p is a ByValue structure, so the whole struct is copied onto the native call stack
        // rather than passed as a pointer.
        int ret = INSTANCE.set_user_freq(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<FrequencyOption> getUserFreq() {
        // A Structure argument is written to native memory before the call and read back after it,
        // so p's fields hold the library's values once the call returns.
        frequency_option p = new frequency_option.ByReference();
        int ret = INSTANCE.get_user_freq(_clientID, p);
        if (isOk(ret)) {
            FrequencyOption option = new FrequencyOption();
            switch (p.region) {
                case region_usa:
                    option.region = FreqRegion.RegionUSA;
                    break;
                case region_eu:
                    option.region = FreqRegion.RegionEU;
                    break;
                case region_cn:
                    option.region = FreqRegion.RegionCN;
                    break;
                case region_user:
                    option.region = FreqRegion.RegionUSER;
                    break;
            }
            // The int fields are narrowed to byte, keeping only their low 8 bits.
            option.freqSpace = (byte) p.freq_space;
            option.startFreqSeq = (byte) p.start_freq_seq;
            option.endFreqSeq = (byte) p.end_freq_seq;
            option.freqCount = (byte) p.freq_count;
            option.startFreq = p.start_freq;
            // A setting type outside the three cases leaves option.settingType at whatever
            // FrequencyOption starts with.
            switch (p.setting_type) {
                case freq_setting_user:
                    option.settingType = FreqSettingType.User;
                    break;
                case freq_setting_in_region:
                    option.settingType = FreqSettingType.InRegion;
                    break;
                case freq_setting_in_region_auto:
                    option.settingType = FreqSettingType.InRegionAuto;
                    break;
            }
            return APIResponse.ok(option);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> factory() {
        int ret = INSTANCE.factory(_clientID);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> reboot() {
        int ret = INSTANCE.reboot(_clientID);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> resetWifiSetting() {
        int ret = INSTANCE.reset_wifi(_clientID);
        return APIResponse.byCode(ret);
    }

    /**
     * Date's getters give the year minus 1900, a zero-based month and fields in the JVM's default
     * time zone, so the year is sent as getYear() - 100 and the month as getMonth() + 1, ranging
     * from 1 to 12.
     */
    @Override
    public APIResponse<Void> setTime(Date time) {
        // the device counts years from 2000
        int ret = INSTANCE.set_time(_clientID, time.getYear() + 1900 - 2000, time.getMonth() + 1, time.getDate(), time.getHours(), time.getMinutes(), time.getSeconds());
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Date> getTime() {
        IntByReference year = new IntByReference();
        IntByReference month = new IntByReference();
        IntByReference day = new IntByReference();
        IntByReference hour = new IntByReference();
        IntByReference minute = new IntByReference();
        IntByReference second = new IntByReference();
        int ret = INSTANCE.get_time(_clientID, year, month, day, hour, minute, second);
        if (isOk(ret)) {
            // Reverses setTime: a device year y becomes the Date year argument y + 100, and month
            // m becomes m - 1; the Date is built in the JVM's default time zone.
            return APIResponse.ok(new Date(year.getValue() + 2000 - 1900, month.getValue() - 1, day.getValue(), hour.getValue(), minute.getValue(), second.getValue()));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setTagAlgorithm(TagAlgorithm algorithm) {
        tag_algorithm.ByValue alg = new tag_algorithm.ByValue();
        // Assignment order does not matter here: the native layout follows the @FieldOrder on
        // tag_algorithm, less_tag first.
        alg.fast_tid = algorithm.enableFastTIDUser ? 1 : 0;
        alg.less_tag = algorithm.enableLessTagAlgorithm ? 1 : 0;
        alg.fast_ant_switch = algorithm.enableFastAntSwitch ? 1 : 0;
        int ret = INSTANCE.set_tag_algorithm(_clientID, alg);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<TagAlgorithm> getTagAlgorithm() {
        tag_algorithm.ByReference alg = new tag_algorithm.ByReference();
        int ret = INSTANCE.get_tag_algorithm(_clientID, alg);
        if (isOk(ret)) {
            // TagAlgorithm's constructor takes less-tag, fast-TID and fast-antenna-switch in that
            // order, matching the structure's field order.
            return APIResponse.ok(new TagAlgorithm(alg.less_tag != 0, alg.fast_tid != 0, alg.fast_ant_switch != 0));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setFilter(Filter filter) {
        // Converts the Java Filter into a ByValue filter struct sent by value.
        filter.ByValue flt = new filter.ByValue();
        flt.addr = filter.Addr;
        // The mask bytes replace the structure's default array only when both Len and Data are
        // non-empty; otherwise the default zeroed array is sent while len still carries
        // filter.Len.
        if (filter.Len > 0 && filter.Data != null && filter.Data.length > 0) {
            flt.data = filter.Data;
        }
        flt.len = filter.Len;
        flt.enable = filter.enable ? 1 : 0;
        int ret = INSTANCE.set_filter(_clientID, flt);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Filter> getFilter() {
        filter.ByReference flt = new filter.ByReference();
        // The 64-byte array is put in place before the call so the library's mask bytes land in
        // it.
        flt.data = new byte[MAX_FILTER_MASK_LEN];
        int ret = INSTANCE.get_filter(_clientID, flt);
        if (isOk(ret)) {
            // The result is trimmed to the len bytes the library reported; arraycopy needs 0 <=
            // len <= 64 and throws otherwise.
            byte[] newData = new byte[flt.len];
            System.arraycopy(flt.data, 0, newData, 0, flt.len);
            // Only an enable value of exactly 1 is read as enabled.
            return APIResponse.ok(new Filter(flt.enable == 1, flt.len, flt.addr, newData));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setNetworkParam(NetworkParam param) {
        // The String fields are converted by JNA into native char* copies when the structure is
        // written for the call.
        net_param.ByValue p = new net_param.ByValue();
        p.ip = param.IP;
        p.mask = param.Mask;
        p.gw = param.Gateway;
        p.port = param.Port;
        int ret = INSTANCE.set_network_param(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<NetworkParam> getNetworkParam() {
        net_param.ByReference p = new net_param.ByReference();
        int ret = INSTANCE.get_network_param(_clientID, p);
        if (isOk(ret)) {
            // The response is built before free_network_param because the String fields were
            // already copied into Java Strings when the call returned.
            final APIResponse<NetworkParam> rsp = APIResponse.ok(new NetworkParam(p.ip, p.mask, p.gw, p.port));
            INSTANCE.free_network_param(p.getPointer());
            return rsp;
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setMac(String mac) {
        int ret = INSTANCE.set_mac(_clientID, mac);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<String> getMac() {
        PointerByReference p = new PointerByReference();
        int ret = INSTANCE.get_mac(_clientID, p);
        if (isOk(ret)) {
            // Same out-slot pattern as getVersion: copy the char*, then c_free it.
            String mac = p.getPointer().getPointer(0).getString(0);
            INSTANCE.c_free(p.getPointer().getPointer(0));
            return APIResponse.ok(mac);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setAlarm(AlarmOption alarmOption) {
        // Alarm settings share the filter structure layout, so the conversion matches setFilter,
        // including keeping the default data array when Len or Data is empty.
        filter.ByValue option = new filter.ByValue();
        option.addr = alarmOption.Addr;
        if (alarmOption.Len > 0 && alarmOption.Data != null && alarmOption.Data.length > 0) {
            option.data = alarmOption.Data;
        }
        option.len = alarmOption.Len;
        option.enable = alarmOption.enable ? 1 : 0;

        int ret = INSTANCE.set_alarm(_clientID, option);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<AlarmOption> getAlarm() {
        // Mirrors getFilter: a 64-byte buffer, then the first len bytes are copied out; len must
        // lie between 0 and 64.
        filter.ByReference flt = new filter.ByReference();
        flt.data = new byte[MAX_FILTER_MASK_LEN];
        int ret = INSTANCE.get_alarm(_clientID, flt);
        if (isOk(ret)) {
            byte[] newData = new byte[flt.len];
            System.arraycopy(flt.data, 0, newData, 0, flt.len);
            return APIResponse.ok(new AlarmOption(flt.enable == 1, flt.len, flt.addr, newData));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<String> getID() {
        PointerByReference p = new PointerByReference();
        int ret = INSTANCE.get_id(_clientID, p);
        if (isOk(ret)) {
            String id = p.getPointer().getPointer(0).getString(0);
            INSTANCE.c_free(p.getPointer().getPointer(0));
            return APIResponse.ok(id);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setReaderName(String name) {
        int ret = INSTANCE.set_reader_name(_clientID, name);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<String> getReaderName() {
        PointerByReference p = new PointerByReference();
        int ret = INSTANCE.get_reader_name(_clientID, p);
        if (isOk(ret)) {
            String name = p.getPointer().getPointer(0).getString(0);
            INSTANCE.c_free(p.getPointer().getPointer(0));
            return APIResponse.ok(name);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setHeartbeatOption(HeartBeatOption option) {
        heartbeat_option.ByValue p = new heartbeat_option.ByValue();
        p.enable = option.enable ? 1 : 0;
        p.interval = option.interval;
        // The payload String is converted to a native char* copy when the by-value structure is
        // written for the call.
        p.message = option.payload;
        int ret = INSTANCE.set_heartbeat_option(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<HeartBeatOption> getHeartbeatOption() {
        // A ByReference instance is passed where the method declares plain heartbeat_option; the
        // declared Structure parameter is passed as a pointer and read back after the call.
        heartbeat_option p = new heartbeat_option.ByReference();
        int ret = INSTANCE.get_heartbeat_option(_clientID, p);
        if (isOk(ret)) {
            // The option is built before free_heartbeat_option runs, since the message was already
            // copied into a Java String when the structure was read.
            final HeartBeatOption option = new HeartBeatOption(p.enable == 1, p.interval, p.message);
            INSTANCE.free_heartbeat_option(p.getPointer());
            return APIResponse.ok(option);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Integer> getAntNumber() {
        IntByReference count = new IntByReference();
        int ret = INSTANCE.get_ant_count(_clientID, count);
        if (isOk(ret)) {
            return APIResponse.ok(count.getValue());
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setFastTID(boolean enable) {
        int ret = INSTANCE.set_fast_tid(_clientID, enable ? 1 : 0);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Boolean> getFastTID() {
        IntByReference enable = new IntByReference();
        int ret = INSTANCE.get_fast_tid(_clientID, enable);
        if (isOk(ret)) {
            // Only exactly 1 means enabled here, unlike getBuzz which accepts any non-zero value.
            return APIResponse.ok(enable.getValue() == 1);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setAutoRelayOption(int relay, RelayOption option) {
        relay_option.ByValue p = new relay_option.ByValue();
        p.timeout = option.timeout;
        // The control type travels as its Java ordinal, so RelayControlType's constants must
        // appear in the same order as the native values.
        p.tp = option.controlType.ordinal();
        int ret = INSTANCE.set_relay_option(_clientID, relay, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<RelayOption> getAutoRelayOption(int relay) {
        relay_option.ByReference option = new relay_option.ByReference();
        int ret = INSTANCE.get_relay_option(_clientID, relay, option);
        if (isOk(ret)) {
            // Reverses the ordinal mapping by indexing the enum constants; a tp outside the
            // constant range throws ArrayIndexOutOfBoundsException.
            return APIResponse.ok(new RelayOption(RelayControlType.class.getEnumConstants()[option.tp], (byte) option.timeout));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<byte[]> getInventoryAnts() {
        // The library fills a fixed 64-slot int array and reports how many entries it used in
        // count.
        int[] ants = new int[64];
        IntByReference count = new IntByReference();
        int ret = INSTANCE.get_inventory_ants(_clientID, ants, count);
        if (isOk(ret)) {
            // Only the first count entries are returned, each narrowed to a byte: count 3 with
            // ants 1, 2 and 4 gives the byte array {1, 2, 4}.
            byte[] antsBs = new byte[count.getValue()];
            for (int i = 0; i < count.getValue(); i++) {
                antsBs[i] = (byte) ants[i];
            }
            return APIResponse.ok(antsBs);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setInventoryAnts(byte[] ants) {
        int[] bs = new int[ants.length];
        // Each byte widens to int with sign extension, so antenna numbers above 127 are sent as
        // negative ints.
        for (int i = 0; i < ants.length; i++) bs[i] = ants[i];
        int ret = INSTANCE.set_inventory_ants(_clientID, bs, ants.length);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> setTagType(TagTypeOption option) {
        tag_type_option.ByValue p = new tag_type_option.ByValue();
        p.enable6b = (option.type6bEnable ? 1 : 0);
        p.enable6c = (option.type6cEnable ? 1 : 0);
        int ret = INSTANCE.set_tag_type_option(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<TagTypeOption> getTagType() {
        tag_type_option.ByReference p = new tag_type_option.ByReference();
        int ret = INSTANCE.get_tag_type_option(_clientID, p);
        if (isOk(ret)) {
            // TagTypeOption's constructor takes the 6C flag before the 6B flag, and only a stored
            // value of exactly 1 counts as enabled.
            return APIResponse.ok(new TagTypeOption(p.enable6c == 1, p.enable6b == 1));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setReportPort(Port port, boolean enable) {
        int ret = INSTANCE.set_report_port_status(_clientID, port, enable ? 1 : 0);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Boolean> getReportPort(Port port) {
        IntByReference enable = new IntByReference();
        int ret = INSTANCE.get_report_port_status(_clientID, port, enable);
        if (isOk(ret)) {
            return APIResponse.ok(enable.getValue() == 1);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setOutputFormat(OutputFormatOption option) {
        output_format.ByValue f = new output_format.ByValue();
        // The format option is flattened into a single int bitmap for the native struct.
        f.format = option.format.bitmap();
        f.tid_addr = option.tidAddr;
        f.tid_len = option.tidLen;
        f.user_addr = option.userAddr;
        f.user_len = option.userLen;
        int ret = INSTANCE.set_output_format(_clientID, f);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<OutputFormatOption> getOutputFormat() {
        output_format.ByReference p = new output_format.ByReference();
        int ret = INSTANCE.get_output_format(_clientID, p);
        if (isOk(ret)) {
            // The constructor receives each length before its address, the reverse of the
            // structure's field order, so swapping arguments here would swap lengths and
            // addresses.
            return APIResponse.ok(new OutputFormatOption(OutputFormat.fromBitmap(p.format), p.tid_len, p.tid_addr, p.user_len, p.user_addr));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setCustomOutputMessage(int fieldSeq, String content) {
        int ret = INSTANCE.set_custom_report_content(_clientID, fieldSeq, content);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<String> getCustomOutputMessage(int fieldSeq) {
        PointerByReference p = new PointerByReference();
        // The library allocates the content string and places its char* in the out slot; it is
        // copied and then released with c_free.
        int ret = INSTANCE.get_custom_report_content(_clientID, fieldSeq, p);
        if (isOk(ret)) {
            String res = p.getPointer().getPointer(0).getString(0);
            INSTANCE.c_free(p.getPointer().getPointer(0));
            return APIResponse.ok(res);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setReportCondition(ReportCondition condition) {
        report_condition.ByValue p = new report_condition.ByValue();
        p.interval = condition.Interval;
        // ReportConditionType is matched to report_type by name, so the Java and native enums may
        // list their constants in different orders.
        switch (condition.type) {
            case ReportNow:
                p.rtype = report_type.report_now;
                break;
            case ReportInterval1:
                p.rtype = report_type.report_periodical1;
                break;
            case ReportInterval2:
                p.rtype = report_type.report_periodical2;
                break;
            case MODBUS:
                p.rtype = report_type.report_modbus;
                break;
            case ReportRealTime:
                p.rtype = report_type.report_realtime;
                break;
        }
        int ret = INSTANCE.set_report_condition(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<ReportCondition> getReportCondition() {
        report_condition p = new report_condition.ByReference();
        int ret = INSTANCE.get_report_condition(_clientID, p);
        if (isOk(ret)) {
            // The initial ReportNow only gives t a definite value; each of the five report_type
            // constants is handled by the switch that follows.
            ReportConditionType t = ReportConditionType.ReportNow;
            switch (p.rtype) {
                case report_now:
                    t = ReportConditionType.ReportNow;
                    break;
                case report_modbus:
                    t = ReportConditionType.MODBUS;
                    break;
                case report_periodical1:
                    t = ReportConditionType.ReportInterval1;
                    break;
                case report_periodical2:
                    t = ReportConditionType.ReportInterval2;
                    break;
                case report_realtime:
                    t = ReportConditionType.ReportRealTime;
                    break;
            }
            return APIResponse.ok(new ReportCondition(t, p.interval));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setWGOption(WGOption option) {
        wg_option.ByValue p = new wg_option.ByValue();
        p.interval = option.Interval;
        p.width = option.Width;
        int ret = INSTANCE.set_wg_option(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<WGOption> getWGOption() {
        wg_option.ByReference p = new wg_option.ByReference();
        int ret = INSTANCE.get_wg_option(_clientID, p);
        if (isOk(ret)) {
            // WGOption's constructor takes width before interval, each narrowed to a byte.
            return APIResponse.ok(new WGOption((byte) p.width, (byte) p.interval));
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setTriggerCondition(int seq, TriggerCondition condition) {
        trigger_condition.ByValue p = new trigger_condition.ByValue();
        p.duration = condition.duration;
        // ElectricalLevel is matched to the native electrical_level by name.
        switch (condition.level) {
            case high:
                p.level = electrical_level.high;
                break;
            case low:
                p.level = electrical_level.low;
                break;
        }
        int ret = INSTANCE.set_trigger_option(_clientID, seq, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<TriggerCondition> getTriggerCondition(int seq) {
        trigger_condition p = new trigger_condition.ByReference();
        int ret = INSTANCE.get_trigger_option(_clientID, seq, p);
        if (isOk(ret)) {
            // High is a placeholder so the object can be created; the switch below sets the level
            // from p.level.
            TriggerCondition condition = new TriggerCondition(ElectricalLevel.high, p.duration);
            switch (p.level) {
                case high:
                    condition.level = ElectricalLevel.high;
                    break;
                case low:
                    condition.level = ElectricalLevel.low;
                    break;
            }
            return APIResponse.ok(condition);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setWorkAnt(byte ant) {
        // Like setPower, the byte antenna number is sign-extended when widened to int.
        int ret = INSTANCE.set_work_ant(_clientID, ant);
        return APIResponse.byCode(ret);
    }

    /**
     * p's out slot holds a pointer to an array of count tag pointers; entry i sits at offset i *
     * Native.POINTER_SIZE, so on a 64-bit JVM the third tag pointer is read at offset 16.
     */
    List<Tag> extractTagFromMemory(PointerByReference p, int count) {
        List<Tag> tags = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Wraps the native tag in a Structure view without copying; read() then copies its
            // fields into Java, so this must run before free_tags releases the memory.
            tag.ByValue t = tag.ByValue.newInstance(tag.ByValue.class, p.getPointer().getPointer(0).getPointer(i * Native.POINTER_SIZE));
            t.read();
            final Tag javaTag = new Tag();
            // Copies len bytes from the id pointer into a new Java array, independent of the
            // native memory.
            javaTag.EPC = t.id.getByteArray(0, t.len);
            // Data is copied only when dataLen is positive; otherwise Tag keeps its default Data.
            if (t.dataLen > 0) {
                javaTag.Data = t.data.getByteArray(0, t.dataLen);
            }
            // tagOther has no case, so such tags keep Tag's default Type.
            switch (t.tagType) {
                case tag6b:
                    javaTag.Type = TagType.tag6b;
                    break;
                case tag6c:
                    javaTag.Type = TagType.tag6c;
                    break;
            }
            tags.add(javaTag);
        }
        return tags;
    }

    @Override
    public APIResponse<List<Tag>> list6C(MemoryBank mem, byte address, int len, byte[] password) {
        IntByReference count = new IntByReference();
        PointerByReference p = new PointerByReference();
        // password.length is evaluated before the call, so a null password throws
        // NullPointerException without reaching the library.
        int ret = INSTANCE.list6c(_clientID, mem, address, len, password, password.length, p, count);
        if (isOk(ret)) {
            // Tags are copied into Java objects before free_tags releases the array the library
            // allocated.
            List<Tag> tags = extractTagFromMemory(p, count.getValue());
            INSTANCE.free_tags(p.getPointer().getPointer(0));
            return APIResponse.ok(tags);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Tag> read6C(MemoryBank mem, byte address, int len, byte[] epc, byte[] password) {
        IntByReference count = new IntByReference();
        // The library writes the read bytes into a fixed 256-byte buffer and reports how many it
        // used in count.
        byte[] data = new byte[256];
        int ret = INSTANCE.read6c(_clientID, mem, address, len, epc, epc.length, password, password.length, data, count);
        if (isOk(ret)) {
            Tag tag = new Tag();
            // The caller's epc array is stored as is, not copied, so later changes to it show in
            // the returned Tag.
            tag.EPC = epc;
            // Only the first count bytes are returned: count 4 gives a 4-byte Data array.
            tag.Data = Arrays.copyOfRange(data, 0, count.getValue());
            tag.Type = TagType.tag6c;
            return APIResponse.ok(tag);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> write6C(MemoryBank mem, byte address, byte[] epc, byte[] data, byte[] password) {
        int ret = INSTANCE.write6c(_clientID, mem, address, epc, epc.length, data, data.length, password, password.length);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> lock6C(LockMemory lockMemory, LockType lockType, byte[] epc, byte[] password) {
        int ret = INSTANCE.lock6c(_clientID, lockMemory, lockType, epc, epc.length, password, password.length);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> kill6C(byte[] epc, byte[] killPassword) {
        int ret = INSTANCE.kill6c(_clientID, epc, epc.length, killPassword, killPassword.length);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> quickWriteEpc(byte[] epc, byte[] newEpc, byte[] password) {
        int ret;
        // newEpc and password must be non-null and are checked before any native call.
        if (newEpc == null || password == null) throw new NullPointerException();
        if (epc == null || epc.length == 0) {
            // A null or empty epc is sent as a null pointer with length 0.
            ret = INSTANCE.quick_write_epc(_clientID, null, 0, newEpc, newEpc.length, password, password.length);
        } else {
            ret = INSTANCE.quick_write_epc(_clientID, epc, epc.length, newEpc, newEpc.length, password, password.length);
        }
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<List<Tag>> list6B() {
        IntByReference count = new IntByReference();
        PointerByReference p = new PointerByReference();
        int ret = INSTANCE.list6b(_clientID, p, count);
        if (isOk(ret)) {
            List<Tag> tags = extractTagFromMemory(p, count.getValue());
            INSTANCE.free_tags(p.getPointer().getPointer(0));
            return APIResponse.ok(tags);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Tag> read6B(byte[] uid, byte address, int len) {
        IntByReference count = new IntByReference();
        byte[] data = new byte[256];
        // uid.length is read before the call, so a null uid throws NullPointerException; unlike
        // read6C, this does not set Tag.Type.
        int ret = INSTANCE.read6b(_clientID, uid, uid.length, address, len, data, count);
        if (isOk(ret)) {
            Tag tag = new Tag();
            tag.EPC = uid;
            tag.Data = Arrays.copyOfRange(data, 0, count.getValue());
            return APIResponse.ok(tag);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> write6B(byte[] uid, byte address, byte[] data) {
        int ret = INSTANCE.write6b(_clientID, uid, uid.length, address, data, data.length);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> lock6B(byte[] uid, byte address) {
        int ret = INSTANCE.lock6b(_clientID, uid, uid.length, address);
        return APIResponse.byCode(ret);
    }

    /**
     * Copies one native auto-read report into an AutoModelResponseItem; it must run before
     * free_auto_read_output releases the native memory.
     */
    private static AutoModelResponseItem toJava(auto_read_output output) {
        AutoModelResponseItem item = new AutoModelResponseItem();
        item.Ant = output.ant;
        // fin points to fin_count native ints; entry i is read at offset i times the native int
        // size, so with 4-byte ints the third value is at offset 8.
        item.FIN = new int[output.fin_count];
        for (int i = 0; i < output.fin_count; i++) {
            item.FIN[i] = output.fin.getInt(i * Native.getNativeSize(Integer.class));
        }
        // The door text sets isIn only for exactly "In" and isOut only for exactly "Out"; a null
        // or any other value leaves both false.
        item.isIn = "In".equals(output.door);
        item.isOut = "Out".equals(output.door);
        item.IP = output.ip;
        item.EPC = output.epc;
        item.TID = output.tid;
        item.USER = output.user;
        item.ID = output.id;
        item.RSSI = output.rssi;
        item.TS = output.ts;
        item.TagType = output.tagType;
        item.Custom0 = output.custom5;
        item.Custom1 = output.custom1;
        item.Custom2 = output.custom2;
        item.Custom3 = output.custom3;
        item.Custom4 = output.custom4;
        return item;
    }

    /**
     * Bridges native auto-read reports to a Java AutoModeResponseCallback that can be replaced
     * through setJavaCallback.
     */
    private static final class AutoReadCallback implements auto_read_callback {
        AutoModeResponseCallback javaCallback;

        AutoReadCallback() {
            // Native threads calling this callback are attached as daemon threads named
            // "auto-read-callback" and, since detach is false, stay attached between calls.
            Native.setCallbackThreadInitializer(this, new CallbackThreadInitializer(true, false, "auto-read-callback"));
        }

        public synchronized void setJavaCallback(AutoModeResponseCallback javaCallback) {
            this.javaCallback = javaCallback;
        }

        @Override
        public void onAutoRead(auto_read_output.ByValue output) {
            // Conversion runs first so the item is Java-owned; the finally block frees the native
            // output even if the Java callback throws, including a NullPointerException when no
            // callback was set.
            AutoModelResponseItem item = toJava(output);
            try {
                javaCallback.onResponse(item);
            } finally {
                INSTANCE.free_auto_read_output(output);
            }
        }
    }

    /**
     * Held for the lifetime of this client so the callback passed to start_listen_auto_read stays
     * reachable while the listener runs.
     */
    private final AutoReadCallback autoReadCallback = new AutoReadCallback();
    /**
     * One static callback serves every UDP listener, so each startListenUdp call replaces the Java
     * callback for all UDP destinations already being listened to.
     */
    private static final AutoReadCallback udpAutoReadCallback;

    static {
        udpAutoReadCallback = new AutoReadCallback();
    }

    @Override
    public APIResponse<Void> listenCurrentConnectionAutoOutput(AutoModeResponseCallback callback) {
        // The Java callback is installed before listening starts, so the first report already
        // finds it.
        autoReadCallback.setJavaCallback(callback);
        return APIResponse.byCode(INSTANCE.start_listen_auto_read(_clientID, autoReadCallback));
    }

    public static APIResponse<Void> startListenUdp(String destIp, int destPort, AutoModeResponseCallback callback) {
        udpAutoReadCallback.setJavaCallback(callback);
        return APIResponse.byCode(INSTANCE.start_listen_udp_auto_read(destIp, destPort, udpAutoReadCallback));
    }

    public static void stopListenUdp(String destIp, int destPort) {
        INSTANCE.stop_listen_udp_auto_read(destIp, destPort);
    }

    @Override
    public APIResponse<Void> stopListenCurrentConnectionAutoOutput() {
        int ret = INSTANCE.stop_listen_auto_read(_clientID);
        return APIResponse.byCode(ret);
    }

    /**
     * Maps the five listed numeric rates to Baud constants; any other value, such as 4800, returns
     * null.
     */
    static Baud toBaud(int baud) {
        Baud b;
        switch (baud) {
            case 9600:
                b = Baud.Baud9600;
                break;
            case 19200:
                b = Baud.Baud19200;
                break;
            case 38400:
                b = Baud.Baud38400;
                break;
            case 57600:
                b = Baud.Baud57600;
                break;
            case 115200:
                b = Baud.Baud115200;
                break;
            default:
                b = null;
                break;
        }
        return b;
    }

    // Referenced until stopDeviceScan: JNA lets go of a callback that Java no longer holds.
    private static rfid_device_scan_callback deviceScanCallback;

    public static void startDeviceScan(OnDeviceScanned callback) {
        // Assigning the lambda to the static field inside the call keeps it reachable; starting
        // another scan replaces the field and the earlier lambda can then be collected.
        INSTANCE.start_device_scan(deviceScanCallback = device -> {
            ScannedDevice scannedDevice = new ScannedDevice();
            // The char* fields are copied into Java Strings here, before the finally block frees
            // the device structure.
            scannedDevice.ip = device.ip.getString(0);
            scannedDevice.port = device.port;
            scannedDevice.mode = device.model.getString(0);
            scannedDevice.id = device.id.getString(0);
            scannedDevice.addr485 = device.rs485_address;
            // Rates not handled by toBaud leave the baud fields null.
            scannedDevice.rs232Baud = toBaud(device.rs232_baud);
            scannedDevice.rs485Baud = toBaud(device.rs485_baud);
            try {
                callback.onScanned(scannedDevice);
            } finally {
                INSTANCE.free_rfid_device(device);
            }
        });
    }

    @Override
    public APIResponse<Boolean> isWifiAvailable() {
        IntByReference available = new IntByReference();
        int ret = INSTANCE.is_wifi_available(_clientID, available);
        if (isOk(ret)) {
            // Any non-zero flag counts as available, and the same rule holds in the three
            // availability checks below.
            return APIResponse.ok(available.getValue() != 0);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Boolean> is4GAvailable() {
        IntByReference available = new IntByReference();
        int ret = INSTANCE.is_4g_available(_clientID, available);
        if (isOk(ret)) {
            return APIResponse.ok(available.getValue() != 0);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Boolean> isWGAvailable() {
        IntByReference available = new IntByReference();
        int ret = INSTANCE.is_wg_available(_clientID, available);
        if (isOk(ret)) {
            return APIResponse.ok(available.getValue() != 0);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Boolean> isSuperNetIFAvailable() {
        IntByReference available = new IntByReference();
        int ret = INSTANCE.is_super_net_if_available(_clientID, available);
        if (isOk(ret)) {
            return APIResponse.ok(available.getValue() != 0);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<WifiParam> getWifiParam() {
        wifi_param.ByReference p = new wifi_param.ByReference();
        int ret = INSTANCE.get_wifi_param(_clientID, p);
        if (isOk(ret)) {
            WifiParam param = new WifiParam();
            param.mode = p.mode;
            param.ip = p.ip;
            param.mask = p.mask;
            param.gw = p.gw;
            param.port = p.port;
            param.name = p.name;
            param.password = p.password;
            // Freed only after every String field has been copied into the Java WifiParam.
            INSTANCE.free_wifi_param(p.getPointer());
            return APIResponse.ok(param);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setWifiParam(WifiParam param) {
        wifi_param.ByValue p = new wifi_param.ByValue();
        p.mode = param.mode;
        p.ip = param.ip;
        p.mask = param.mask;
        p.gw = param.gw;
        p.port = param.port;
        p.name = param.name;
        p.password = param.password;
        int ret = INSTANCE.set_wifi_param(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<Void> setSuperNetIFParam(SuperNetIFParam param) {
        super_net_if_param.ByValue p = new super_net_if_param.ByValue();
        p.mode = param.mode;
        p.ip = param.ip;
        p.mask = param.mask;
        p.gw = param.gw;
        p.port = param.port;
        int ret = INSTANCE.set_super_net_if_param(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<SuperNetIFParam> getSuperNetIFParam() {
        super_net_if_param.ByReference p = new super_net_if_param.ByReference();
        int ret = INSTANCE.get_super_net_if_param(_clientID, p);
        if (isOk(ret)) {
            SuperNetIFParam param = new SuperNetIFParam();
            param.mode = p.mode;
            param.ip = p.ip;
            param.mask = p.mask;
            param.gw = p.gw;
            param.port = p.port;
            // Same order as getWifiParam: copy the fields, then free the native strings.
            INSTANCE.free_super_net_if_param(p.getPointer());
            return APIResponse.ok(param);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public APIResponse<Void> setGsmNetParam(GsmNetParam param) {
        four_g_param.ByValue p = new four_g_param.ByValue();
        p.mode = param.mode;
        // The Java ip and port map onto the native server_ip and server_port fields, whose layout
        // puts the port before the ip.
        p.server_ip = param.ip;
        p.server_port = param.port;
        int ret = INSTANCE.set_4g_param(_clientID, p);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<GsmNetParam> getGsmNetParam() {
        four_g_param.ByReference p = new four_g_param.ByReference();
        int ret = INSTANCE.get_4g_param(_clientID, p);
        if (isOk(ret)) {
            GsmNetParam param = new GsmNetParam();
            param.ip = p.server_ip;
            param.mode = p.mode;
            param.port = p.server_port;
            // The Java object is fully filled before free_4g_param runs.
            INSTANCE.free_4g_param(p.getPointer());
            return APIResponse.ok(param);
        } else {
            return APIResponse.byCode(ret);
        }
    }

    @Override
    public String getCoreLibVersion() {
        // The version string is library-allocated; it is copied into Java and then freed with
        // c_free, in the same way as the static coreVersion.
        Pointer p = INSTANCE.core_version();
        String version = p.getString(0);
        INSTANCE.c_free(p);
        return version;
    }

    @Override
    public APIResponse<Void> setUdpReportOption(UdpReportOption option) {
        final udp_report_option.ByValue value = new udp_report_option.ByValue();
        // Copies the address bytes into the fixed 64-byte ip array; the private len field is not
        // public and not in @FieldOrder, so JNA does not include it in the native layout.
        value.setIP(option.ip);
        value.port = option.port;
        value.enable = option.enable ? 1 : 0;

        final int ret = INSTANCE.set_udp_report_option(_clientID, value);
        return APIResponse.byCode(ret);
    }

    @Override
    public APIResponse<UdpReportOption> getUdpReportOption() {
        final udp_report_option.ByReference value = new udp_report_option.ByReference();

        final int ret = INSTANCE.get_udp_report_option(_clientID, value);
        // Returns early on failure so the structure's fields are read only after a successful
        // call.
        if (!isOk(ret)) {
            return APIResponse.byCode(ret);
        }

        UdpReportOption option = new UdpReportOption();
        // The native side decodes the stored address bytes and returns them as a Java String.
        option.ip = value.getIP();
        option.port = value.port;
        option.enable = value.enable == 1;

        return APIResponse.ok(option);
    }

    @Override
    public APIResponse<Integer> getIT() {
        IntByReference mode = new IntByReference();
        int ret = INSTANCE.get_equipment_mode(_clientID, mode);
        if (!isOk(ret)) {
            return APIResponse.byCode(ret);
        }
        // The mode value is returned as the raw int the library wrote.
        return APIResponse.ok(mode.getValue());
    }


    /**
     * 设置是否输出API内部调试信息.
     *
     * @param output 是否启用
     * @param tofile 为 true 时, 内部日志写入文件
     */
    public static void setDebug(boolean output, boolean tofile) {
        // Both flags are sent as 1 or 0; this is static and applies to the library as a whole, not
        // to one connection.
        INSTANCE.set_debug(output ? 1 : 0, tofile ? 1 : 0);
    }

    public static void stopDeviceScan() {
        INSTANCE.stop_device_scan();
        // The field is cleared only after the native scan has stopped, so the callback stays
        // reachable for as long as the library could call it.
        deviceScanCallback = null;
    }

    public static boolean startS108Server() {
        int ret = INSTANCE.start_s108_proxy();
        // Only success is reported; the specific error code is not passed on.
        return ret == CLibrary.err_ok;
    }

    public static void stopS108Server() {
        INSTANCE.stop_s108_proxy();
    }

    public static String coreVersion() {
        // The same copy-then-free sequence as getCoreLibVersion, usable without a client instance.
        Pointer pointer = INSTANCE.core_version();
        String version = pointer.getString(0);
        INSTANCE.c_free(pointer);
        return version;
    }

    /**
     * EnumConverter sends each listed enum as its ordinal, so these Java enums must declare their
     * constants in the same order as the C enums.
     */
    public static class RFIDTypeMapper extends DefaultTypeMapper {

        public RFIDTypeMapper() {
            addTypeConverter(Baud.class, new EnumConverter<>(Baud.class));
            addTypeConverter(TransportProtoType.class, new EnumConverter<>(TransportProtoType.class));
            addTypeConverter(Port.class, new EnumConverter<>(Port.class));
            addTypeConverter(RelayStatus.class, new EnumConverter<>(RelayStatus.class));
            addTypeConverter(RelayControlType.class, new EnumConverter<>(RelayControlType.class));
            addTypeConverter(WorkMode.class, new EnumConverter<>(WorkMode.class));
            addTypeConverter(FreqRegion.class, new EnumConverter<>(FreqRegion.class));
            addTypeConverter(ElectricalLevel.class, new EnumConverter<>(ElectricalLevel.class));
            addTypeConverter(ReportConditionType.class, new EnumConverter<>(ReportConditionType.class));
            addTypeConverter(MemoryBank.class, new EnumConverter<>(MemoryBank.class));
            addTypeConverter(LockMemory.class, new EnumConverter<>(LockMemory.class));
            addTypeConverter(LockType.class, new EnumConverter<>(LockType.class));
        }
    }

    /**
     * Builds a VariableSizedStructure from a short string and prints what the native side returns
     * for it.
     */
    public static void main(String[] args) {
        final String EXPECTED =  "1234567";
        CLibrary.VariableSizedStructure s = new CLibrary.VariableSizedStructure(EXPECTED);
        System.out.println(INSTANCE.returnStringFromVariableSizedStructure(s));
    }

    /**
     * Declared after the static block that assigns it; since it has no initializer, that
     * assignment is kept.
     */
    static CLibrary INSTANCE;

    /**
     * Native layout: a 64-byte ip buffer, then port and enable as ints; ByReference and ByValue
     * choose whether JNA passes a pointer or a copy.
     */
    @FieldOrder({ "ip", "port", "enable" })
    public static class udp_report_option extends Structure {

        udp_report_option() {

        }

        public static class ByReference extends udp_report_option implements Structure.ByReference {
        }
        public static class ByValue extends udp_report_option implements Structure.ByValue {
        }

        public byte[/*64*/] ip = new byte[64];

        public int port;
        public int enable;

        private int len;

        public void setIP(String ip) {
            len = ip.length();
            System.arraycopy(ip.getBytes(), 0, this.ip, 0, ip.length());
        }

        public String getIP() {
            return INSTANCE.internal_get_ip_from_udp_report_option(this);
        }
    }

    /**
     * Converted by ordinal in both directions; fromNative indexes values(), so a native value
     * outside 0..1 throws.
     */
    public enum transport_protocol implements NativeMapped {
        tcp,
        udp;

        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            return transport_protocol.values()[((Integer) nativeValue)];
        }

        @Override
        public Object toNative() {
            return ordinal();
        }

        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }
    }

    /**
     * high maps to 0 and low to 1, and any other native value throws when read.
     */
    public enum electrical_level implements NativeMapped {
        high, low;

        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            return values()[((Integer) nativeValue)];
        }

        @Override
        public Object toNative() {
            return ordinal();
        }

        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }
    }

    /**
     * A tag's type is read from an int ordinal, where 0 is tag6c, 1 is tag6b and 2 is tagOther.
     */
    public enum tag_type implements NativeMapped {
        tag6c, tag6b, tagOther;

        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            return values()[((Integer) nativeValue)];
        }

        @Override
        public Object toNative() {
            return ordinal();
        }

        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }
    }

    /**
     * tp holds a RelayControlType ordinal, written by setAutoRelayOption and read back by
     * getAutoRelayOption.
     */
    @FieldOrder({ "tp", "timeout" })
    public static class relay_option extends Structure {
        public static class ByReference extends relay_option implements Structure.ByReference {
        }

        public static class ByValue extends relay_option implements Structure.ByValue {
        }

        relay_option() {
        }

        public int tp;

        public int timeout;
    }

    /**
     * The field order fixes the native layout, so less_tag comes first even though setTagAlgorithm
     * assigns fast_tid first.
     */
    @FieldOrder({ "less_tag", "fast_tid", "fast_ant_switch" })
    public static class tag_algorithm extends Structure {
        public static class ByReference extends tag_algorithm implements Structure.ByReference {
        }

        public static class ByValue extends tag_algorithm implements Structure.ByValue {
        }

        tag_algorithm() {
        }

        public int less_tag;
        public int fast_tid;
        public int fast_ant_switch;
    }

    /**
     * Shared by the filter and alarm calls: enable, len and addr ints followed by an inline byte
     * array.
     */
    @FieldOrder({ "enable", "len", "addr", "data" })
    public static class filter extends Structure {
        filter() {
            // Field initializers run before this constructor body, so the native memory is sized
            // with the 128-byte data array in place.
            allocateMemory();
        }

        public static class ByReference extends filter implements Structure.ByReference {
        }

        public static class ByValue extends filter implements Structure.ByValue {
        }

        public int enable;
        public int len;
        public int addr;
        public byte[/* 128 */] data = new byte[128];
    }

    @FieldOrder({ "enable6c", "enable6b" })
    public static class tag_type_option extends Structure {
        public static class ByReference extends tag_type_option implements Structure.ByReference {
        }

        public static class ByValue extends tag_type_option implements Structure.ByValue {
        }

        tag_type_option() {
        }

        public int enable6c;

        public int enable6b;
    }

    /**
     * String fields map to char* pointers; when written, JNA allocates native copies of the Java
     * strings.
     */
    @FieldOrder({ "ip", "mask", "gw", "port" })
    public static class net_param extends Structure {
        public static class ByReference extends net_param implements Structure.ByReference {
        }

        public static class ByValue extends net_param implements Structure.ByValue{
        }

        net_param() {
        }

        public String ip;

        public String mask;

        public String gw;

        public int port;
    }

    /**
     * Five int fields: the format bitmap, then the TID and USER bank address and length pairs.
     */
    @FieldOrder({ "format", "tid_addr", "tid_len", "user_addr", "user_len" })
    public static class output_format extends Structure {
        public static class ByValue extends output_format implements Structure.ByValue {
        }
        public static class ByReference extends output_format implements Structure.ByReference {
        }

        output_format() {
        }

        public int format;
        public int tid_addr;
        public int tid_len;
        public int user_addr;
        public int user_len;
    }

    /**
     * Field order puts width before interval, matching the WGOption constructor's argument order.
     */
    @FieldOrder({ "width", "interval" })
    public static class wg_option extends Structure {

        public static class ByReference extends wg_option implements Structure.ByReference {
        }

        public static class ByValue extends wg_option implements Structure.ByValue {
        }

        wg_option() {
        }

        public int width;
        public int interval;
    }

    /**
     * level is an electrical_level written and read as its ordinal through NativeMapped.
     */
    @FieldOrder({ "level", "duration" })
    public static class trigger_condition extends Structure {
        public static class ByReference extends trigger_condition implements Structure.ByReference {
        }

        public static class ByValue extends trigger_condition implements Structure.ByValue{
        }

        trigger_condition() {
        }

        public electrical_level level;
        public int duration;
    }

    /**
     * Native report types are ordinals 0 to 4 in declaration order; getReportCondition maps each
     * one by name.
     */
    public enum report_type implements NativeMapped {
        report_now, report_periodical1, report_periodical2, report_modbus, report_realtime;

        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            return values()[((Integer) nativeValue)];
        }

        @Override
        public Object toNative() {
            return ordinal();
        }

        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }
    }

    /**
     * rtype converts through report_type's NativeMapped methods, so values outside 0..4 throw when
     * the structure is read.
     */
    @FieldOrder({ "rtype", "interval" })
    public static class report_condition extends Structure {
        public static class ByReference extends report_condition implements Structure.ByReference {
        }

        public static class ByValue extends report_condition implements Structure.ByValue {
        }

        report_condition() {
        }

        public report_type rtype;
        public int interval;
    }

    /**
     * message is a char* in native memory, converted to a Java String when the structure is read.
     */
    @FieldOrder({ "enable", "interval", "message" })
    public static class heartbeat_option extends Structure {
        public static class ByReference extends heartbeat_option implements Structure.ByReference {
        }

        public static class ByValue extends heartbeat_option implements Structure.ByValue {
        }

        heartbeat_option() {
        }

        public int enable;
        public int interval;
        public String message;
    }

    /**
     * One auto-read report as the library delivers it; the String fields are copied into Java
     * Strings when the structure is read, while fin stays a raw pointer read by toJava.
     */
    @FieldOrder({ "ant", "fin", "fin_count", "door", "ip", "epc", "tid", "user", "id", "rssi", "ts", "tagType",
            "custom1", "custom2", "custom3", "custom4", "custom5" })
    public static class auto_read_output extends Structure {
        public static class ByReference extends auto_read_output implements Structure.ByReference {
        }

        public static class ByValue extends auto_read_output implements Structure.ByValue {
        }

        auto_read_output() {
        }

        public int ant;
        public Pointer/* uint_t*ptr */ fin;
        public int fin_count;
        public String door;
        public String ip;
        public String epc;
        public String tid;
        public String user;
        public String id;
        public int rssi;
        public int ts;
        public int tagType;
        public String custom1;
        public String custom2;
        public String custom3;
        public String custom4;
        public String custom5;
    }

    /**
     * Receives each report by value; AutoReadCallback frees it with free_auto_read_output after
     * use.
     */
    public interface auto_read_callback extends Callback {
        void onAutoRead(auto_read_output.ByValue output);
    }

    /**
     * The char* fields are kept as Pointer, so the scan callback reads them with getString before
     * free_rfid_device releases them.
     */
    @FieldOrder({ "ip", "port", "model", "id", "rs485_address", "rs232_baud", "rs485_baud" })
    public static class rfid_device extends Structure {
        public static class ByReference extends rfid_device implements Structure.ByReference {
        }

        public static class ByValue extends rfid_device implements Structure.ByValue {
        }

        rfid_device() {
        }

        public Pointer/* char* */ ip;
        public int port;
        public Pointer/* char* */ model;
        public Pointer/* char* */ id;
        public int rs485_address;
        public int rs232_baud;
        public int rs485_baud;
    }

    public interface rfid_device_scan_callback extends Callback {
        void onScan(rfid_device.ByValue device);
    }

    /**
     * One listed tag: id points to len EPC or UID bytes, data to dataLen bytes, and tagType is
     * decoded through tag_type.
     */
    @FieldOrder({ "id", "len", "data", "dataLen", "tagType" })
    public static class tag extends Structure
    {
        public static class ByReference extends tag implements Structure.ByReference {

        }

        public static class ByValue extends tag implements Structure.ByValue {

        }

        public Pointer id;
        public int len;
        public Pointer/*unsigned char* */ data;
        public int dataLen;
        public tag_type tagType;

    }

    /**
     * Setting types are ordinals 0 to 2; setUserFreq and getUserFreq map them to FreqSettingType
     * by name.
     */
    public enum freq_setting_type implements NativeMapped {
        freq_setting_user, freq_setting_in_region, freq_setting_in_region_auto;

        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            return freq_setting_type.values()[((Integer) nativeValue)];
        }

        @Override
        public Object toNative() {
            return ordinal();
        }

        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }
    }

    /**
     * Regions are sent as ordinals 0 to 3; a native value outside that range throws when the
     * structure is read.
     */
    public enum freq_region implements NativeMapped {
        region_usa, region_eu, region_cn, region_user;

        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            return values()[((Integer) nativeValue)];
        }

        @Override
        public Object toNative() {
            return ordinal();
        }

        @Override
        public Class<?> nativeType() {
            return Integer.class;
        }
    }

    /**
     * Seven fields: region and setting_type as enum ordinals, and the five frequency values as
     * ints in between.
     */
    @FieldOrder({ "region", "freq_space", "start_freq_seq", "end_freq_seq", "freq_count", "start_freq",
            "setting_type" })
    public static class frequency_option extends Structure {
        public static class ByReference extends frequency_option implements Structure.ByReference {
        }

        public static class ByValue extends frequency_option implements Structure.ByValue {
        }

        frequency_option() {
        }

        public freq_region region;
        public int freq_space;
        public int start_freq_seq;
        public int end_freq_seq;
        public int freq_count;
        public int start_freq;
        public freq_setting_type setting_type;
    }

    /**
     * Seven fields mixing ints and char* strings; the getter frees the strings with
     * free_wifi_param after copying them.
     */
    @FieldOrder({ "mode", "ip", "mask", "gw", "port", "name", "password" })
    public static class wifi_param extends Structure {
        public static class ByReference extends wifi_param implements Structure.ByReference {
        }

        public static class ByValue extends wifi_param implements Structure.ByValue {
        }

        wifi_param() {
        }

        public int mode;
        public String ip;
        public String mask;
        public String gw;
        public int port;
        public String name;
        public String password;
    }

    /**
     * The same layout as wifi_param without the name and password fields.
     */
    @FieldOrder({ "mode", "ip", "mask", "gw", "port" })
    public static class super_net_if_param extends Structure {
        public static class ByReference extends super_net_if_param implements Structure.ByReference {
        }

        public static class ByValue extends super_net_if_param implements Structure.ByValue {
        }

        super_net_if_param() {
        }

        public int mode;
        public String ip;
        public String mask;
        public String gw;
        public int port;
    }

    /**
     * The port comes before the ip in the native layout, the reverse of how GsmNetParam's fields
     * are assigned.
     */
    @FieldOrder({ "mode", "server_port", "server_ip" })
    public static class four_g_param extends Structure {
        public static class ByReference extends four_g_param implements Structure.ByReference {
        }

        public static class ByValue extends four_g_param implements Structure.ByValue {
        }

        four_g_param() {
        }

        public int mode;
        public int server_port;
        public String server_ip;
    }
}
