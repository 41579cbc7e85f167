/*
 * Defines the client contract for a tag reader. Instance methods cover connection, serial and
 * network settings, relays, buzzer, work mode, power, frequency, filters, output format,
 * auto-output listening, and tag operations for EPC C1-G2 6C and ISO18000-6B tags. Each of these
 * returns an APIResponse whose code tells success and whose result carries any value read. Static
 * helpers forward directly to VupClient for process-wide actions such as debug logging, the S108
 * server and UDP listening, so they need no reader instance. The nested types are the holders
 * passed in and out of these calls, and OutputFormat converts to and from the integer bitmap built
 * on VupClient.OutputFormatFlags.
 */
package com.milerio.reader;

import com.milerio.reader.util.Util;
import com.milerio.reader.vup.VupClient;
import com.milerio.reader.vup.VupClient.OutputFormatFlags;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Callers should check isSuccess before using result(), because responses built with
 * APIResponse.byCode or the code-only constructor carry a null result. Most getters return the
 * same holder or enum type their matching setter takes, so a value can be read, changed and
 * written back.
 */
public interface IReader {
    /**
     * Basic Params
     */

    APIResponse<Void> connect();

    APIResponse<Void> disconnect();

    /**
     * The Port argument selects which interface's baud rate is set or read, using the Port and
     * Baud enums declared below.
     */
    APIResponse<Void> setBaud(Port port, Baud baud);

    APIResponse<Baud> getBaud(Port port);

    APIResponse<Void> setRs485Address(int addr);

    APIResponse<Integer> getRs485Address();

    APIResponse<String> getVersion();

    /**
     * Relay
     */

    APIResponse<Void> setRelay(int index, RelayStatus status);

    APIResponse<RelayStatus> getRelay(int index);

    APIResponse<Integer> getRelayNumber();

    APIResponse<Integer> getTriggerNumber();

    /**
     * Buzz
     */

    APIResponse<Void> setBuzz(boolean buzz);

    APIResponse<Boolean> getBuzz();

    /**
     * Work Mode
     */

    APIResponse<WorkMode> getWorkMode();

    APIResponse<Void> setWorkMode(WorkMode mode);

    /**
     * Power
     */

    APIResponse<Void> setPower(byte index, byte power);

    APIResponse<Byte> getPower(byte index);

    /**
     * Freq Region
     */

    APIResponse<Void> setFreqRegion(FreqRegion region);

    APIResponse<FreqRegion> getFreqRegion();

    APIResponse<Void> setUserFreq(FrequencyOption freqOption);

    APIResponse<FrequencyOption> getUserFreq();

    APIResponse<Void> factory();

    APIResponse<Void> reboot();

    APIResponse<Void> resetWifiSetting();

    APIResponse<Void> setTime(Date date);

    APIResponse<Date> getTime();

    APIResponse<Void> setTagAlgorithm(TagAlgorithm tagAlgorithm);

    APIResponse<TagAlgorithm> getTagAlgorithm();

    APIResponse<Void> setFilter(Filter filter);

    APIResponse<Filter> getFilter();

    APIResponse<Void> setNetworkParam(NetworkParam networkParam);

    APIResponse<NetworkParam> getNetworkParam();

    APIResponse<Void> setMac(String mac);

    APIResponse<String> getMac();

    APIResponse<Void> setAlarm(AlarmOption alarmOption);

    APIResponse<AlarmOption> getAlarm();

    APIResponse<String> getID();

    APIResponse<Void> setReaderName(String readerName);

    APIResponse<String> getReaderName();

    APIResponse<Void> setHeartbeatOption(HeartBeatOption option);

    APIResponse<HeartBeatOption> getHeartbeatOption();

    /**
     * InventoryTag
     */

    APIResponse<Integer> getAntNumber();

    APIResponse<Void> setFastTID(boolean isFast);

    APIResponse<Boolean> getFastTID();

    APIResponse<Void> setAutoRelayOption(int index, RelayOption option);

    APIResponse<RelayOption> getAutoRelayOption(int index);

    APIResponse<byte[]> getInventoryAnts();

    APIResponse<Void> setInventoryAnts(byte[] ants);

    APIResponse<Void> setTagType(TagTypeOption tagTypeOption);

    APIResponse<TagTypeOption> getTagType();

    APIResponse<Void> setReportPort(Port port, boolean enable);

    APIResponse<Boolean> getReportPort(Port port);

    APIResponse<Void> setOutputFormat(OutputFormatOption option);

    APIResponse<OutputFormatOption> getOutputFormat();

    APIResponse<Void> setCustomOutputMessage(int index, String message);

    APIResponse<String> getCustomOutputMessage(int index);

    APIResponse<Void> setReportCondition(ReportCondition condition);

    APIResponse<ReportCondition> getReportCondition();

    APIResponse<Void> setWGOption(WGOption wgOption);

    APIResponse<WGOption> getWGOption();

    APIResponse<Void> setTriggerCondition(int index, TriggerCondition condition);

    APIResponse<TriggerCondition> getTriggerCondition(int index);

    APIResponse<Void> setWorkAnt(byte ant);

    /**
     * InventoryTag
     * <p>
     * EPC C1-G2 6C
     */

    APIResponse<List<Tag>> list6C(MemoryBank memoryBank, byte address, int len, byte[] pwd);

    /**
     * Unlike list6C, this takes an epc argument alongside the memory bank, address, length and
     * password, and returns a single Tag rather than a list.
     */
    APIResponse<Tag> read6C(MemoryBank memoryBank, byte address, int len, byte[] epc, byte[] pwd);

    APIResponse<Void> write6C(MemoryBank memoryBank, byte address, byte[] epc, byte[] data, byte[] pwd);

    /**
     * LockMemory picks the area and LockType the kind of lock, and both are passed together in one
     * call.
     */
    APIResponse<Void> lock6C(LockMemory lockMemory, LockType lockType, byte[] epc, byte[] pwd);

    APIResponse<Void> kill6C(byte[] epc, byte[] killPwd);

    APIResponse<Void> quickWriteEpc(byte[] epc, byte[] writeData, byte[] pwd);

    /**
     * InventoryTag
     * <p>
     * ISO18000-6B
     */

    APIResponse<List<Tag>> list6B();

    APIResponse<Tag> read6B(byte[] tagId, byte addr, int len);

    APIResponse<Void> write6B(byte[] tagId, byte addr, byte[] data);

    APIResponse<Void> lock6B(byte[] tagId, byte addr);

    /**
     * InventoryTag
     * <p>
     * Auto Mode data
     */

    interface AutoModeResponseCallback {
        /**
         * Receives one AutoModelResponseItem per call. The same callback type serves both the
         * instance listenCurrentConnectionAutoOutput and the static startListenUdp.
         */
        void onResponse(AutoModelResponseItem item);
    }

    /**
     * Returns whether listening started. Output arrives through the callback as one
     * AutoModelResponseItem per onResponse call and is stopped with
     * stopListenCurrentConnectionAutoOutput.
     */
    APIResponse<Void> listenCurrentConnectionAutoOutput(AutoModeResponseCallback callback);

    APIResponse<Void> stopListenCurrentConnectionAutoOutput();

    APIResponse<Boolean> isWifiAvailable();

    APIResponse<Boolean> is4GAvailable();

    APIResponse<Boolean> isWGAvailable();

    APIResponse<Boolean> isSuperNetIFAvailable();

    APIResponse<WifiParam> getWifiParam();

    APIResponse<Void> setWifiParam(WifiParam wifiParam);

    APIResponse<Void> setSuperNetIFParam(SuperNetIFParam superNetIFParam);

    APIResponse<SuperNetIFParam> getSuperNetIFParam();

    APIResponse<Void> setGsmNetParam(GsmNetParam gsmNetParam);

    APIResponse<GsmNetParam> getGsmNetParam();

    /**
     * Both flags pass unchanged to VupClient.setDebug, so the setting applies through VupClient
     * rather than to any single reader instance.
     */
    static void setDebug(boolean isDebug, boolean outputFile) {
        VupClient.setDebug(isDebug, outputFile);
    }

    /**
     * Returns VupClient's boolean unchanged, and stopS108Server below takes no argument.
     */
    static boolean startS108Server() {
        return VupClient.startS108Server();
    }

    static void stopS108Server() {
        VupClient.stopS108Server();
    }

    static String coreVersion() {
        return VupClient.coreVersion();
    }

    /**
     * Static, so UDP listening is keyed only by the ip and port pair and is not tied to a
     * connected reader. Items arrive through the given callback.
     */
    static APIResponse<Void> startListenUdp(String ip, int port, AutoModeResponseCallback callback) {
        return VupClient.startListenUdp(ip, port, callback);
    }

    /**
     * The listener is identified only by ip and port, and no callback is passed when stopping.
     */
    static void stopListenUdp(String ip, int port) {
        VupClient.stopListenUdp(ip, port);
    }

    /**
     * Returns a plain String instead of an APIResponse, so there is no status code to check.
     */
    String getCoreLibVersion();

    APIResponse<Void> setUdpReportOption(UdpReportOption option);

    APIResponse<UdpReportOption> getUdpReportOption();

    APIResponse<Integer> getIT();

    /**
     * Used as the memory-bank argument of list6C, read6C and write6C, and stored in Tag.Mem.
     */
    enum MemoryBank {
        PasswordMemory,
        EPCMemory,
        TIDMemory,
        UserMemory
    }

    enum TagType {
        tag6b,
        tag6c
    }

    /**
     * Plain holder with public mutable fields that callers and implementations write directly.
     * Type tells whether the tag came through the 6B or 6C path.
     */
    class Tag {
        public byte[] EPC;
        public byte[] Data;
        public MemoryBank Mem;
        public byte Ant;
        public int RSSI;
        public boolean End;
        public TagType Type;

        @Override
        public String toString() {
            // EPC and Data are rendered as hex through Util.bytes2HexString, and the other fields
            // are printed with their default string forms.
            return "Tag{" +
                    "EPC=" + Util.bytes2HexString(EPC) +
                    ", Data=" + Util.bytes2HexString(Data) +
                    ", Mem=" + Mem +
                    ", Ant=" + Ant +
                    ", RSSI=" + RSSI +
                    ", End=" + End +
                    ", Type=" + Type +
                    '}';
        }
    }

    enum LockMemory {
        UserMemoryLock,
        TIDMemoryLock,
        EPCMemoryLock,
        AccessPasswordMemoryLock,
        KillPasswordMemoryLock
    }

    enum LockType {
        OpenLockType,
        LockLockType,
        ForeverOpenLockType,
        ForeverLockLockType
    }

    /**
     * Used by setBaud and getBaud to pick a serial port, and by setReportPort and getReportPort to
     * pick an output channel.
     */
    enum Port {
        RS232,
        RS485,
        RJ45,
        WG26,
        WG34,
        WIFI,
        GSM4G
    }

    /**
     * Used by setBaud and getBaud and by ScannedDevice.rs232Baud and rs485Baud.
     */
    enum Baud {
        Baud9600,
        Baud19200,
        Baud38400,
        Baud57600,
        Baud115200
    }

    /**
     * Read and written with getWorkMode and setWorkMode.
     */
    enum WorkMode {
        CommandMode,
        AutoMode,
        TriggerMode,
        BidirectionTriggerMode
    }

    enum RelayStatus {
        close,
        open
    }

    enum FreqRegion {
        RegionUSA,
        RegionEU,
        RegionCN,
        RegionUSER
    }

    enum FilterType {
        OutputMatchFilter,
        TriggerRelayFilter
    }

    /**
     * The no-arg constructor leaves enable false, Len and Addr 0 and Data null. The four-arg
     * constructor stores the caller's array reference as given, so later changes to that array
     * show through this object.
     */
    class Filter {
        public boolean enable;
        public int Len;
        public int Addr;
        public byte[] Data;

        public Filter() {
        }

        public Filter(boolean enable, int len, int addr, byte[] data) {
            this.enable = enable;
            Len = len;
            Addr = addr;
            Data = data;
        }
    }

    enum FreqSettingType {
        User,/* User define */
        InRegion,/* User set in region */
        InRegionAuto // auto set in region
    }

    /**
     * Has no constructor, so a new instance has null region and settingType and zero numeric
     * fields until the caller fills them. The three byte fields are signed, so each holds -128 to
     * 127.
     */
    class FrequencyOption {
        public FreqRegion region;
        public byte freqSpace;
        public byte startFreqSeq;
        public byte endFreqSeq;
        public byte freqCount;
        public int startFreq;
        public FreqSettingType settingType;
    }

    /**
     * The only constructor takes all three switches, so every instance has each flag set
     * explicitly.
     */
    class TagAlgorithm {
        public boolean enableLessTagAlgorithm;
        public boolean enableFastTIDUser;
        public boolean enableFastAntSwitch;

        public TagAlgorithm(boolean enableLessTagAlgorithm, boolean enableFastTIDUser, boolean enableFastAntSwitch) {
            this.enableLessTagAlgorithm = enableLessTagAlgorithm;
            this.enableFastTIDUser = enableFastTIDUser;
            this.enableFastAntSwitch = enableFastAntSwitch;
        }
    }

    /**
     * Same layout and constructors as Filter. The no-arg form leaves enable false and Data null.
     */
    class AlarmOption {
        public boolean enable;
        public int Len;
        public int Addr;
        public byte[] Data;

        public AlarmOption() {
        }

        public AlarmOption(boolean enable, int len, int addr, byte[] data) {
            this.enable = enable;
            Len = len;
            Addr = addr;
            Data = data;
        }
    }

    /**
     * The single constructor requires all four values. Port here is an int field, not the Port
     * enum.
     */
    class NetworkParam {
        public String IP;
        public String Mask;
        public String Gateway;
        public int Port;

        public NetworkParam(String IP, String mask, String gateway, int port) {
            this.IP = IP;
            Mask = mask;
            Gateway = gateway;
            Port = port;
        }
    }

    enum TransportProtoType{
        tcp,
        udp
    }

    /**
     * The no-arg constructor leaves enable false, interval 0 and payload null.
     */
    class HeartBeatOption {
        public boolean enable;
        public int interval;
        public String payload;

        public HeartBeatOption() {
        }

        public HeartBeatOption(boolean enable, int interval, String payload) {
            this.enable = enable;
            this.interval = interval;
            this.payload = payload;
        }
    }

    /**
     * timeout is a signed byte, so it can hold only -128 to 127.
     */
    class RelayOption {
        public RelayControlType controlType;
        public byte timeout;

        public RelayOption(RelayControlType controlType, byte timeout) {
            this.controlType = controlType;
            this.timeout = timeout;
        }
    }

    enum RelayControlType {
        NotControl,
        CloseWhenReadTag,
        CloseWhenAlarm
    }

    /**
     * Both switches are given together, so 6C and 6B can be enabled or disabled independently in
     * one call.
     */
    class TagTypeOption {
        public boolean type6cEnable;
        public boolean type6bEnable;

        public TagTypeOption(boolean type6cEnable, boolean type6bEnable) {
            this.type6cEnable = type6cEnable;
            this.type6bEnable = type6bEnable;
        }
    }

    /**
     * The flags are private and reached only through getters and setters. A fresh instance has
     * epc, rssi, ts, tagType and ip set to true and all others false, including ant and id, which
     * are declared further down.
     */
    class OutputFormat {
        private boolean epc = true;
        private boolean tid = false;
        private boolean user = false;
        private boolean rssi = true;
        private boolean ts = true;
        private boolean tagType = true;
        private boolean ip = true;
        private boolean custom0 = false;
        private boolean custom1 = false;
        private boolean custom2 = false;
        private boolean custom3 = false;
        private boolean custom4 = false;
        private boolean id = false;

        public boolean isEpc() {
            return epc;
        }

        public void setEpc(boolean epc) {
            this.epc = epc;
        }

        public boolean isTid() {
            return tid;
        }

        public void setTid(boolean tid) {
            this.tid = tid;
        }

        public boolean isUser() {
            return user;
        }

        public void setUser(boolean user) {
            this.user = user;
        }

        public boolean isRssi() {
            return rssi;
        }

        public void setRssi(boolean rssi) {
            this.rssi = rssi;
        }

        public boolean isTs() {
            return ts;
        }

        public void setTs(boolean ts) {
            this.ts = ts;
        }

        public boolean isTagType() {
            return tagType;
        }

        public void setTagType(boolean tagType) {
            this.tagType = tagType;
        }

        public boolean isIp() {
            return ip;
        }

        public void setIp(boolean ip) {
            this.ip = ip;
        }

        public boolean isCustom0() {
            return custom0;
        }

        public void setCustom0(boolean custom0) {
            this.custom0 = custom0;
        }

        public boolean isCustom1() {
            return custom1;
        }

        public void setCustom1(boolean custom1) {
            this.custom1 = custom1;
        }

        public boolean isCustom2() {
            return custom2;
        }

        public void setCustom2(boolean custom2) {
            this.custom2 = custom2;
        }

        public boolean isCustom3() {
            return custom3;
        }

        public void setCustom3(boolean custom3) {
            this.custom3 = custom3;
        }

        public boolean isCustom4() {
            return custom4;
        }

        public void setCustom4(boolean custom4) {
            this.custom4 = custom4;
        }

        /**
         * Adds each enabled flag's value into one int. For example, a fresh instance yields the
         * sum of format_flag_epc, format_flag_rssi, format_flag_ts, format_flag_tag_type and
         * format_flag_ip, because those five default to true. The id flag is added as the literal
         * value 256 rather than a named constant, and fromBitmap tests that same 256, which keeps
         * the two directions in step.
         */
        public int bitmap() {
            int bmp = 0;
            if (isEpc()) {
                bmp += OutputFormatFlags.format_flag_epc;
            }
            if (isTid()) {
                bmp += OutputFormatFlags.format_flag_tid;
            }
            if (isUser()) {
                bmp += OutputFormatFlags.format_flag_user;
            }
            if (isRssi()) {
                bmp += OutputFormatFlags.format_flag_rssi;
            }
            if (isTs()) {
                bmp += OutputFormatFlags.format_flag_ts;
            }
            if (isTagType()) {
                bmp += OutputFormatFlags.format_flag_tag_type;
            }
            if (isIp()) {
                bmp += OutputFormatFlags.format_flag_ip;
            }
            if(isAnt()){
                bmp += OutputFormatFlags.format_flag_ant;
            }
            if(isId()){
                bmp += 256;
            }
            if(isCustom4()){
                bmp += OutputFormatFlags.format_flag_custom4;
            }
            if(isCustom3()){
                bmp += OutputFormatFlags.format_flag_custom3;
            }
            if(isCustom2()){
                bmp += OutputFormatFlags.format_flag_custom2;
            }
            if(isCustom1()){
                bmp += OutputFormatFlags.format_flag_custom1;
            }
            if(isCustom0()){
                bmp += OutputFormatFlags.format_flag_custom0;
            }
            return bmp;
        }

        /**
         * Every one of the fourteen flags is set explicitly from its mask, so the new object's
         * defaults never survive into the result. For example, fromBitmap(0) returns all flags
         * false, including the five that a fresh instance has true.
         */
        public static OutputFormat fromBitmap(int bmp) {
            OutputFormat format = new OutputFormat();
            format.setEpc((bmp & OutputFormatFlags.format_flag_epc) != 0);
            format.setTid((bmp & OutputFormatFlags.format_flag_tid) != 0);
            format.setUser((bmp & OutputFormatFlags.format_flag_user) != 0);
            format.setRssi((bmp & OutputFormatFlags.format_flag_rssi) != 0);
            format.setTs((bmp & OutputFormatFlags.format_flag_ts) != 0);
            format.setTagType((bmp & OutputFormatFlags.format_flag_tag_type) != 0);
            format.setIp((bmp & OutputFormatFlags.format_flag_ip) != 0);
            format.setAnt((bmp & OutputFormatFlags.format_flag_ant) != 0);
            format.setId((bmp & 256) != 0);
            format.setCustom4((bmp & OutputFormatFlags.format_flag_custom4) != 0);
            format.setCustom3((bmp & OutputFormatFlags.format_flag_custom3) != 0);
            format.setCustom2((bmp & OutputFormatFlags.format_flag_custom2) != 0);
            format.setCustom1((bmp & OutputFormatFlags.format_flag_custom1) != 0);
            format.setCustom0((bmp & OutputFormatFlags.format_flag_custom0) != 0);
            return format;
        }

        /**
         * Two formats are equal when their bitmaps match. The exact-class check makes instances of
         * any subclass unequal to a plain OutputFormat.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OutputFormat that = (OutputFormat) o;
            return bitmap() == that.bitmap();
        }

        /**
         * Returns the same bitmap that equals compares, so equal formats always share a hash code.
         */
        @Override
        public int hashCode() {
            return bitmap();
        }

        public boolean isId() {
            return id;
        }

        public void setId(boolean id) {
            this.id = id;
        }

        /**
         * Default false, and it joins the bitmap through format_flag_ant.
         */
        private boolean ant = false;

        public boolean isAnt(){
            return ant;
        }

        public void setAnt(boolean ant){
            this.ant = ant;
        }
    }

    /**
     * The constructor stores the format reference as given, so later changes through the caller's
     * OutputFormat setters also change this option.
     */
    class OutputFormatOption {
        public OutputFormat format;
        public int tidLen;
        public int tidAddr;
        public int userLen;
        public int userAddr;

        public OutputFormatOption(OutputFormat format, int tidLen, int tidAddr, int userLen, int userAddr) {
            this.format = format;
            this.tidLen = tidLen;
            this.tidAddr = tidAddr;
            this.userLen = userLen;
            this.userAddr = userAddr;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OutputFormatOption that = (OutputFormatOption) o;
            // The four ints are compared first and format last. The receiver's format must be
            // non-null, while a null format on the other side simply compares unequal through
            // OutputFormat.equals.
            return tidLen == that.tidLen &&
                    tidAddr == that.tidAddr &&
                    userLen == that.userLen &&
                    userAddr == that.userAddr &&
                    format.equals(that.format);
        }

        @Override
        public int hashCode() {
            // Objects.hash reaches OutputFormat.hashCode, which is its bitmap, so this stays
            // consistent with equals.
            return Objects.hash(format, tidLen, tidAddr, userLen, userAddr);
        }
    }

    enum ReportConditionType {
        ReportNow,
        ReportInterval1,
        ReportInterval2,
        MODBUS,
        ReportRealTime
    }

    class ReportCondition {
        public ReportConditionType type;
        public int Interval;

        /**
         * Interval is stored alongside the type for every ReportConditionType.
         */
        public ReportCondition(ReportConditionType type, int interval) {
            this.type = type;
            Interval = interval;
        }
    }

    class WGOption {
        public byte Width;
        public byte Interval;

        /**
         * Both values are signed bytes, limited to -128 to 127.
         */
        public WGOption(byte width, byte interval) {
            Width = width;
            Interval = interval;
        }
    }

    enum ElectricalLevel {
        high,
        low
    }

    /**
     * The two-arg constructor leaves seq at 0, and the no-arg constructor also leaves level null
     * and duration 0.
     */
    class TriggerCondition {
        public int seq;
        public ElectricalLevel level;
        public int duration;

        public TriggerCondition() {
        }

        public TriggerCondition(ElectricalLevel level, int duration) {
            this.level = level;
            this.duration = duration;
        }
    }

    /**
     * Unlike Tag, EPC, TID, USER and ID are Strings here rather than byte arrays, and Ant is an
     * int.
     */
    class AutoModelResponseItem {
        public int Ant;
        public int[] FIN;
        public boolean isIn;
        public boolean isOut;
        public String IP;
        public String EPC;
        public String TID;
        public String USER;
        public String ID;
        public int RSSI;
        public int TS;
        public int TagType;
        public String Custom1;
        public String Custom2;
        public String Custom3;
        public String Custom4;
        public String Custom0;

        @Override
        public String toString() {
            // String fields are printed inside single quotes. FIN goes through Arrays.toString,
            // which prints the text null for a null array.
            return "AutoModelResponseItem{" +
                    "Ant=" + Ant +
                    ", FIN=" + Arrays.toString(FIN) +
                    ", isIn=" + isIn +
                    ", isOut=" + isOut +
                    ", IP='" + IP + '\'' +
                    ", EPC='" + EPC + '\'' +
                    ", TID='" + TID + '\'' +
                    ", USER='" + USER + '\'' +
                    ", ID='" + ID + '\'' +
                    ", RSSI=" + RSSI +
                    ", TS=" + TS +
                    ", TagType=" + TagType +
                    ", Custom1='" + Custom1 + '\'' +
                    ", Custom2='" + Custom2 + '\'' +
                    ", Custom3='" + Custom3 + '\'' +
                    ", Custom4='" + Custom4 + '\'' +
                    ", Custom0='" + Custom0 + '\'' +
                    '}';
        }
    }

    class ScannedDevice {
        public String ip;
        public int port;
        public String mode;
        public String id;
        public int addr485;
        public Baud rs232Baud;
        public Baud rs485Baud;
        public int ti;

        /**
         * The text includes ip, port, mode, id, addr485 and both baud fields but leaves out ti.
         */
        @Override
        public String toString() {
            return "ScannedDevice{" +
                    "ip='" + ip + '\'' +
                    ", port=" + port +
                    ", mode='" + mode + '\'' +
                    ", id='" + id + '\'' +
                    ", addr485=" + addr485 +
                    ", rs232Baud=" + rs232Baud +
                    ", rs485Baud=" + rs485Baud +
                    '}';
        }
    }

    interface OnDeviceScanned {
        /**
         * Receives one ScannedDevice per call.
         */
        void onScanned(ScannedDevice device);
    }

    /**
     * mode is a raw int rather than an enum. toString prints every field, including password.
     */
    class WifiParam {
        public int mode;
        public String ip;
        public String mask;
        public String gw;
        public int port;
        public String name;
        public String password;

        @Override
        public String toString() {
            return "WifiParam{" +
                    "mode=" + mode +
                    ", ip='" + ip + '\'' +
                    ", mask='" + mask + '\'' +
                    ", gw='" + gw + '\'' +
                    ", port=" + port +
                    ", name='" + name + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }
    }

    class SuperNetIFParam {
        public int mode;
        public String ip;
        public String mask;
        public String gw;
        public int port;

        @Override
        public String toString() {
            return "SuperNetIFParam{" +
                    "mode=" + mode +
                    ", ip='" + ip + '\'' +
                    ", mask='" + mask + '\'' +
                    ", gw='" + gw + '\'' +
                    ", port=" + port +
                    '}';
        }
    }

    /**
     * Has no constructor, so enable starts false, ip null and port 0 until set.
     */
    class UdpReportOption{
        public String ip;
        public int port;
        public boolean enable;
    }

    /**
     * As with WifiParam, mode is a raw int. toString prints all three fields.
     */
    class GsmNetParam {
        public int mode;
        public String ip;
        public int port;

        @Override
        public String toString() {
            return "GsmNetParam{" +
                    "mode=" + mode +
                    ", ip='" + ip + '\'' +
                    ", port=" + port +
                    '}';
        }
    }
}
