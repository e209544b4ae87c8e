package net.zennorex.masser.masser;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the measuring caliper, a Bluetooth device that can't be had here. It pairs itself
 * with Robolectric's Bluetooth adapter and talks to the app over Robolectric's shadow RFCOMM socket:
 * it sends measurement lines built from the title and value pairs it is given, and reads back the
 * byte the app answers (ACK 0x06 or NAK 0x15).
 */
public class Caliper {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    // The app's reader needs the writing thread to stay alive, so one thread writes every line
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "caliper");
        t.setDaemon(true);
        return t;
    });

    public Caliper(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(mDevice));
    }

    /**
     * "$", the caliper's own first pair, the "TITLE,VALUE," pairs, "*", the XOR of the characters
     * between '$' and '*' in two hex digits, upper case, and "\r\n".
     */
    public static String line(String... titlesAndValues) {
        StringBuilder sentence = new StringBuilder("CAREC,12,");
        for (String field : titlesAndValues) {
            sentence.append(field).append(',');
        }
        int checksum = 0;
        for (int i = 0; i < sentence.length(); i++) {
            checksum ^= sentence.charAt(i);
        }
        return "$" + sentence + "*" + String.format("%02X", checksum) + "\r\n";
    }

    /** The app's socket: Robolectric gives every device and UUID the same one. */
    private BluetoothSocket socket() throws IOException {
        return mDevice.createRfcommSocketToServiceRecord(SERIAL_UUID);
    }

    public void send(String... titlesAndValues) throws Exception {
        sendRaw(line(titlesAndValues));
    }

    public void sendRaw(String text) throws Exception {
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        mWriter.submit(() -> {
            feeder.write(text.getBytes("ISO-8859-1"));
            feeder.flush();
            return null;
        }).get();
    }

    /** The caliper ends the connection. */
    public void hangUp() throws IOException {
        shadowOf(socket()).getInputStreamFeeder().close();
    }

    /** The next byte the app wrote to the caliper, or -1 when it wrote none. */
    public int readAnswer() throws IOException {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        return sink.available() > 0 ? sink.read() : -1;
    }
}
