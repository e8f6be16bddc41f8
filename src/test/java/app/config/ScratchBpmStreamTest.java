package app.config;

import static org.junit.Assert.*;

import app.model.MeterType;
import app.pulse.WaveDataSet;
import host.BpMeter;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchBpmStreamTest {
    BpMeter meter; MeterLink link;

    @Before public void setUp() { meter = new BpMeter("00:11:22:33:44:55", "VELVERIA TD3140"); link = new MeterLink(null); }
    @After public void tearDown() { link.disconnect(); link.leDisconnect(); meter.close(); }

    void await(int s) { long t = System.currentTimeMillis(); while (link.getConnectionState() != s) { if (System.currentTimeMillis() - t > 10000) fail("state " + link.getConnectionState()); Thread.yield(); } }

    @Test public void spp16() { link.connect(meter.device); await(3); meter.serve(link.connectedThread.socket); run(true, 6); }
    @Test public void spp8() { link.connect(meter.device); await(3); meter.serve(link.connectedThread.socket); run(false, 6); }
    @Test public void ble16() { link.connectLe(RuntimeEnvironment.getApplication(), meter.device); await(3); link.leConnected(); run(true, 4); }
    @Test public void ble8() { link.connectLe(RuntimeEnvironment.getApplication(), meter.device); await(3); link.leConnected(); run(false, 6); }
    @Test public void bleError() {
        link.connectLe(RuntimeEnvironment.getApplication(), meter.device); await(3); link.leConnected();
        meter.nextError = 4; link.timeoutMillis = 5000;
        app.common.ValueFormatter.setMeasureMode(link, 6);
        int[] d; int n = 0;
        while ((d = link.read()) != null) { n++; if (d[1] == 0x2e) { assertEquals(4, d[2]); System.out.println("error after " + n); return; } }
        fail("no error frame");
    }
    @Test public void stopStops() {
        link.connectLe(RuntimeEnvironment.getApplication(), meter.device); await(3); link.leConnected();
        link.timeoutMillis = 1000;
        app.common.ValueFormatter.setMeasureMode(link, 6);
        for (int i = 0; i < 20; i++) assertNotNull(link.read());
        app.common.ValueFormatter.startMeasuring(link);
        int n = 0; while (link.read() != null) n++;
        System.out.println("frames after stop " + n);
        assertTrue(n < 30);
        assertEquals(0, meter.readings.size());
    }

    void run(boolean wide, int mode) {
        meter.longFrames = wide; meter.nextResult = new int[]{135, 88, 66};
        link.timeoutMillis = 5000;
        long t0 = System.currentTimeMillis();
        app.common.ValueFormatter.setMeasureMode(link, mode);
        List<Integer> seqs = new ArrayList<>(), flags = new ArrayList<>(), samples = new ArrayList<>();
        Map<Integer,Integer> counts = new TreeMap<>();
        int maxP = 0, lastSeq = -1, gaps = 0, sys = -1; boolean c = false;
        int[] d;
        while (true) {
            d = link.read();
            assertNotNull("timeout", d);
            counts.merge(d[1], 1, Integer::sum);
            assertEquals(wide && (d[1]==0x47||d[1]==0x48||d[1]==0x4b||d[1]==0x4c) ? 16 : 8, d.length);
            if (d[1] == 0x77) { seqs.clear(); flags.clear(); samples.clear(); }
            if (d[1] == 0x43) { c = true; sys = d[3]; assertEquals(88, d[4]); assertEquals(66, d[5]); }
            if (d[1] == 0x54) { assertTrue(c); break; }
            if (d[1] == 0x47 || d[1] == 0x48) {
                int p;
                if (wide) {
                    p = d[1] == 0x48 ? (d[2]%2)*256 + d[3] : (d[3]/2*2) + (d[2]%2)*256;
                    int flag = d[3] & 1; int seq = d[2] >> 1;
                    if (lastSeq != -1 && ((lastSeq + 1) & 0x7f) != seq) gaps++;
                    lastSeq = seq;
                    if (d[1] == 0x47) {
                        seqs.add(seq); seqs.add(seq); flags.add(flag); flags.add(flag);
                        samples.add(d[5]/64*4 + d[4]*16); samples.add(d[6]/16*4 + (d[5]%64)*64);
                    }
                } else p = d[2] + ((d[3]&1)<<8);
                maxP = Math.max(maxP, p);
            }
        }
        System.out.println((wide?"16":"8") + " mode " + mode + " frames " + counts + " maxP " + maxP + " gaps " + gaps + " ms " + (System.currentTimeMillis()-t0));
        assertEquals(135, sys);
        assertEquals(0, gaps);
        assertEquals(1, meter.readings.size());
        assertEquals(mode == 4, meter.readings.get(0).average);
        if (wide) {
            WaveDataSet w = new WaveDataSet(RuntimeEnvironment.getApplication());
            w.detectBeats(seqs, flags, samples);
            int pattern = w.beatCount > 0 ? WaveDataSet.classify(w.smoothedPeaks) : 0;
            System.out.println("beats " + w.beatCount + " peaks " + w.smoothedPeaks.size() + " pattern " + pattern + " samples " + samples.size() + " flagged " + flags.stream().filter(f->f==1).count());
        }
        // the record the app reads back after 'T'
        app.meter2.MeterCommand command = new app.meter2.TypedMeterCommand(link, 1, 50, 2000, 1, 8);
        app.series.BloodPressureRecord r = (app.series.BloodPressureRecord) command.readMeasurement(0, MeterType.CurrentUser);
        assertEquals(135, r.systolic); assertEquals(mode == 4, r.average);
    }
}
