/*
 * Settings written over the TCP connection a and read back over the UDP connection b agree only if
 * the reader itself stored them. Several assertions also depend on values the reader holds before
 * the test, such as relay 1 being closed or port RJ45 not reporting.
 * badValuesAreRefusedAndChangeNothing checks each refusal against its exact error message. Some
 * checks use a second reader on port 9091, which has other capabilities.
 */
package com.milerio.reader.vup;

import com.milerio.reader.IReader;
import com.milerio.reader.IReader.*;
import org.junit.jupiter.api.Test;

import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each value is set through one connection and read back through the other.
 */
class SettingsTest extends TwoConnections {
    private static WifiParam wifi(String name) {
        WifiParam wifi = new WifiParam();
        wifi.mode = 1;
        wifi.ip = "127.0.0.5";
        wifi.mask = "255.0.0.0";
        wifi.gw = "127.0.0.1";
        wifi.port = 4005;
        wifi.name = name;
        wifi.password = "secret";
        return wifi;
    }

    @Test
    void serial() {
        ok(a.setBaud(Port.RS232, Baud.Baud9600));
        ok(a.setBaud(Port.RS485, Baud.Baud38400));
        ok(a.setRs485Address(5));
        assertEquals(Baud.Baud9600, ok(b.getBaud(Port.RS232)));
        assertEquals(Baud.Baud38400, ok(b.getBaud(Port.RS485)));
        assertEquals(5, ok(b.getRs485Address()));
        // Once the bauds are changed, serial clients at the old rates fail. Clients at 9600 for
        // RS232, and at 38400 with address 5 for RS485, connect.
        assertFalse(new Rs232Client("/dev/ttyS1", Baud.Baud115200).connect().isSuccess());
        assertFalse(new RS485Client("/dev/ttyS1", Baud.Baud38400, 1).connect().isSuccess());
        ok(new Rs232Client("/dev/ttyS1", Baud.Baud9600).connect());
        ok(new RS485Client("/dev/ttyS1", Baud.Baud38400, 5).connect());
    }

    @Test
    void identity() {
        assertEquals("R2000", ok(b.getVersion()));
        assertEquals("RD01", ok(b.getID()));
        ok(a.setMac("0A:1B:2C:3D:4E:5F"));
        assertEquals("0A:1B:2C:3D:4E:5F", ok(b.getMac()));
        ok(a.setReaderName("dock door 3"));
        assertEquals("dock door 3", ok(b.getReaderName()));
        IReader other = new TCPClient(IP, 9091);
        ok(other.connect());
        // The reader on port 9091 reports 1 for getIT, and the one behind a and b reports 0.
        assertEquals(1, ok(other.getIT()));
        assertEquals(0, ok(b.getIT()));
    }

    @Test
    void relaysAndTriggers() {
        // The reader has two relays and two triggers, numbered from 1. Opening relay 2 leaves
        // relay 1 closed.
        assertEquals(2, ok(b.getRelayNumber()));
        assertEquals(2, ok(b.getTriggerNumber()));
        ok(a.setRelay(2, RelayStatus.open));
        assertEquals(RelayStatus.open, ok(b.getRelay(2)));
        assertEquals(RelayStatus.close, ok(b.getRelay(1)));
        // The relay option's timeout byte 7 and control type are both expected back unchanged.
        ok(a.setAutoRelayOption(1, new RelayOption(RelayControlType.CloseWhenAlarm, (byte) 7)));
        RelayOption relay = ok(b.getAutoRelayOption(1));
        assertEquals(RelayControlType.CloseWhenAlarm, relay.controlType);
        assertEquals(7, relay.timeout);
        ok(a.setTriggerCondition(2, new TriggerCondition(ElectricalLevel.low, 300)));
        TriggerCondition trigger = ok(b.getTriggerCondition(2));
        assertEquals(ElectricalLevel.low, trigger.level);
        assertEquals(300, trigger.duration);
    }

    @Test
    void buzzerAndWorkMode() {
        ok(a.setBuzz(true));
        assertTrue(ok(b.getBuzz()));
        ok(a.setWorkMode(WorkMode.BidirectionTriggerMode));
        assertEquals(WorkMode.BidirectionTriggerMode, ok(b.getWorkMode()));
    }

    @Test
    void antennas() {
        assertEquals(4, ok(b.getAntNumber()));
        // Power 21 is set for antenna 3 of the four antennas.
        ok(a.setPower((byte) 3, (byte) 21));
        assertEquals((byte) 21, ok(b.getPower((byte) 3)));
        ok(a.setInventoryAnts(new byte[]{4, 2}));
        // The reader returns inventory antennas in ascending order: {4, 2} is read back as {2, 4}.
        assertArrayEquals(new byte[]{2, 4}, ok(b.getInventoryAnts()));
        // Only the success of setWorkAnt is checked; no read-back is done.
        ok(a.setWorkAnt((byte) 2));
    }

    @Test
    void frequency() {
        ok(a.setFreqRegion(FreqRegion.RegionEU));
        assertEquals(FreqRegion.RegionEU, ok(b.getFreqRegion()));
        FrequencyOption option = new FrequencyOption();
        option.region = FreqRegion.RegionCN;
        option.freqSpace = 25;
        option.startFreqSeq = 2;
        option.endFreqSeq = 9;
        option.freqCount = 8;
        // Every field of the option is expected to come back exactly as written.
        option.startFreq = 920125;
        option.settingType = FreqSettingType.InRegionAuto;
        ok(a.setUserFreq(option));
        FrequencyOption read = ok(b.getUserFreq());
        assertEquals(FreqRegion.RegionCN, read.region);
        assertEquals(FreqSettingType.InRegionAuto, read.settingType);
        assertEquals(25, read.freqSpace);
        assertEquals(2, read.startFreqSeq);
        assertEquals(9, read.endFreqSeq);
        assertEquals(8, read.freqCount);
        assertEquals(920125, read.startFreq);
        // a user-defined plan is always in the user region
        option.settingType = FreqSettingType.User;
        // The option object still names RegionCN here, yet the reader reports RegionUSER.
        ok(a.setUserFreq(option));
        assertEquals(FreqRegion.RegionUSER, ok(b.getUserFreq()).region);
    }

    @Test
    void clock() {
        // The deprecated Date constructor counts the year from 1900 and the month from 0, and it
        // uses the local time zone.
        Date time = new Date(126, 2, 14, 9, 26, 53);
        ok(a.setTime(time));
        // The read clock may be ahead of the set time by the time that passed between the two
        // calls, up to 5000 ms. It must never be behind.
        long drift = ok(b.getTime()).getTime() - time.getTime();
        assertTrue(drift >= 0 && drift < 5000, "drift " + drift);
    }

    @Test
    void maintenance() {
        ok(a.setRelay(1, RelayStatus.open));
        ok(a.setBuzz(true));
        // After the reboot, relay 1 is back to closed, but the buzzer setting survives.
        ok(a.reboot());
        assertEquals(RelayStatus.close, ok(b.getRelay(1)));
        assertTrue(ok(b.getBuzz()));
        ok(a.setWifiParam(wifi("warehouse")));
        ok(a.setReaderName("gate"));
        // Resetting the Wi-Fi settings changes the network name but keeps the reader name.
        ok(a.resetWifiSetting());
        assertNotEquals("warehouse", ok(b.getWifiParam()).name);
        assertEquals("gate", ok(b.getReaderName()));
        // A factory reset turns the buzzer off and sets the reader name back to the reader ID.
        ok(a.factory());
        assertFalse(ok(b.getBuzz()));
        assertEquals("RD01", ok(b.getReaderName()));
        assertEquals("RD01", ok(b.getID()));
    }

    @Test
    void tagHandling() {
        // The three constructor flags map, in order, to the less-tag algorithm, fast TID/USER and
        // fast antenna switching, as the assertions show.
        ok(a.setTagAlgorithm(new TagAlgorithm(true, false, true)));
        TagAlgorithm algorithm = ok(b.getTagAlgorithm());
        assertTrue(algorithm.enableLessTagAlgorithm);
        assertFalse(algorithm.enableFastTIDUser);
        assertTrue(algorithm.enableFastAntSwitch);
        ok(a.setFastTID(true));
        assertTrue(ok(b.getFastTID()));
        // 6C is switched off and 6B on.
        ok(a.setTagType(new TagTypeOption(false, true)));
        TagTypeOption type = ok(b.getTagType());
        assertFalse(type.type6cEnable);
        assertTrue(type.type6bEnable);
    }

    @Test
    void filterAndAlarm() {
        ok(a.setFilter(new Filter(true, 4, 32, new byte[]{1, 2, 3, 4})));
        Filter filter = ok(b.getFilter());
        assertTrue(filter.enable);
        assertEquals(32, filter.Addr);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, filter.Data);
        ok(a.setAlarm(new AlarmOption(true, 2, 16, new byte[]{(byte) 0xE2, 0x11})));
        AlarmOption alarm = ok(b.getAlarm());
        assertTrue(alarm.enable);
        assertEquals(16, alarm.Addr);
        assertArrayEquals(new byte[]{(byte) 0xE2, 0x11}, alarm.Data);
    }

    @Test
    void network() {
        ok(a.setNetworkParam(new NetworkParam("127.0.0.2", "255.255.0.0", "127.0.0.1", 4002)));
        NetworkParam net = ok(b.getNetworkParam());
        assertEquals("127.0.0.2", net.IP);
        assertEquals("255.255.0.0", net.Mask);
        assertEquals("127.0.0.1", net.Gateway);
        assertEquals(4002, net.Port);
        assertTrue(ok(b.isWifiAvailable()));
        assertTrue(ok(b.is4GAvailable()));
        assertTrue(ok(b.isWGAvailable()));
        assertTrue(ok(b.isSuperNetIFAvailable()));
        ok(a.setWifiParam(wifi("warehouse")));
        assertEquals(wifi("warehouse").toString(), ok(b.getWifiParam()).toString());
        SuperNetIFParam superNet = new SuperNetIFParam();
        superNet.mode = 2;
        superNet.ip = "127.0.0.3";
        superNet.mask = "255.255.255.0";
        superNet.gw = "127.0.0.1";
        superNet.port = 4003;
        ok(a.setSuperNetIFParam(superNet));
        assertEquals(superNet.toString(), ok(b.getSuperNetIFParam()).toString());
        GsmNetParam gsm = new GsmNetParam();
        gsm.mode = 1;
        gsm.ip = "127.0.0.4";
        gsm.port = 4004;
        ok(a.setGsmNetParam(gsm));
        assertEquals(gsm.toString(), ok(b.getGsmNetParam()).toString());
    }

    @Test
    void reporting() {
        // Reporting is enabled per port. Enabling RS485 leaves RJ45 off.
        ok(a.setReportPort(Port.RS485, true));
        assertTrue(ok(b.getReportPort(Port.RS485)));
        assertFalse(ok(b.getReportPort(Port.RJ45)));
        OutputFormat format = new OutputFormat();
        format.setTid(true);
        format.setAnt(true);
        format.setCustom0(true);
        format.setRssi(false);
        OutputFormatOption option = new OutputFormatOption(format, 6, 0, 2, 4);
        ok(a.setOutputFormat(option));
        // The comparison relies on OutputFormatOption.equals covering what was set.
        assertEquals(option, ok(b.getOutputFormat()));
        ok(a.setCustomOutputMessage(0, "gate-A"));
        assertEquals("gate-A", ok(b.getCustomOutputMessage(0)));
        ok(a.setReportCondition(new ReportCondition(ReportConditionType.ReportInterval2, 30)));
        ReportCondition condition = ok(b.getReportCondition());
        assertEquals(ReportConditionType.ReportInterval2, condition.type);
        assertEquals(30, condition.Interval);
        ok(a.setWGOption(new WGOption((byte) 10, (byte) 20)));
        WGOption wg = ok(b.getWGOption());
        assertEquals(10, wg.Width);
        assertEquals(20, wg.Interval);
        ok(a.setHeartbeatOption(new HeartBeatOption(true, 15, "alive")));
        HeartBeatOption heartbeat = ok(b.getHeartbeatOption());
        assertTrue(heartbeat.enable);
        assertEquals(15, heartbeat.interval);
        assertEquals("alive", heartbeat.payload);
        UdpReportOption udp = new UdpReportOption();
        udp.ip = "127.0.0.1";
        udp.port = 5001;
        udp.enable = true;
        ok(a.setUdpReportOption(udp));
        UdpReportOption read = ok(b.getUdpReportOption());
        assertEquals("127.0.0.1", read.ip);
        assertEquals(5001, read.port);
        assertTrue(read.enable);
    }

    @Test
    void badValuesAreRefusedAndChangeNothing() {
        // Antenna 5 is past the reader's four antennas, and antenna 0 at the next line shows that
        // antennas are numbered from 1.
        fails(a.setPower((byte) 5, (byte) 20), "antenna out of range");
        fails(a.setInventoryAnts(new byte[]{1, 0}), "antenna out of range");
        // Relay 3 exceeds the two relays, trigger 0 is below the first index 1, and message 5
        // exceeds the custom message slots.
        fails(a.setRelay(3, RelayStatus.open), "relay, trigger or content index out of range");
        fails(a.getTriggerCondition(0), "relay, trigger or content index out of range");
        fails(a.setCustomOutputMessage(5, "x"), "relay, trigger or content index out of range");
        // Power 34 is one above the limit of 33.
        fails(a.setPower((byte) 1, (byte) 34), "power out of range 0..33");
        fails(a.setFilter(new Filter(true, 65, 0, new byte[65])), "filter or alarm longer than 64 bytes");
        // The MAC is read before and after the refused set, which shows that a refused value
        // leaves the stored one unchanged.
        String mac = ok(b.getMac());
        fails(a.setMac("0A-1B-2C-3D-4E-5F"), "malformed MAC address");
        assertEquals(mac, ok(b.getMac()));
        // The octet 300 cannot appear in an IPv4 address, and port 70000 exceeds 65535.
        fails(a.setNetworkParam(new NetworkParam("127.0.0.300", "255.0.0.0", "127.0.0.1", 4002)),
                "malformed IPv4 address");
        fails(a.setNetworkParam(new NetworkParam("127.0.0.3", "255.0.0.0", "127.0.0.1", 70000)),
                "port out of range 1..65535");
        fails(a.setBaud(Port.RJ45, Baud.Baud9600), "this port has no baud rate");
        // The reader on port 9091 has no Wi-Fi, so both setting and reading its parameters are
        // refused.
        IReader plain = new TCPClient(IP, 9091);
        ok(plain.connect());
        assertFalse(ok(plain.isWifiAvailable()));
        fails(plain.setWifiParam(wifi("warehouse")), "not supported by this reader");
        fails(plain.getWifiParam(), "not supported by this reader");
        plain.disconnect();
    }
}
