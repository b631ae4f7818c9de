package standin;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's microphone and audio encoder (not part of the app): Robolectric's
 * MediaRecorder keeps its settings but writes nothing. On stop() this shadow writes to the output
 * file the silence recorded between start() and stop() (the looper clock), in the encoder that was
 * set: AMR-NB in the AMR file format (4.75 kbit/s frames of 20 ms), AAC as ADTS frames (44.1 kHz
 * mono). Tests that record name it in @Config(shadows = StandInMicrophone.class).
 */
@Implements(MediaRecorder.class)
public class StandInMicrophone extends ShadowMediaRecorder {
    private static final byte[] AAC_SILENCE = {0x21, 0x00, 0x49, (byte) 0x90, 0x02, 0x19, 0x00, 0x23, (byte) 0x80};
    private long _startTime;

    @Implementation
    @Override
    protected void start() {
        super.start();
        // Length follows the looper clock, so the test must advance it; on a device a recording
        // runs in real time.
        _startTime = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long ms = SystemClock.uptimeMillis() - _startTime;
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        if (getAudioEncoder() == MediaRecorder.AudioEncoder.AMR_NB) {
            audio.writeBytes("#!AMR\n".getBytes());
            for (long i = 0; i < ms / 20; i++) {
                audio.write(0x04);
                audio.writeBytes(new byte[12]);
            }
        } else {
            int length = 7 + AAC_SILENCE.length;
            for (long i = 0; i < ms * 44100 / 1024 / 1000; i++) {
                audio.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | length >> 11),
                        (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
                audio.writeBytes(AAC_SILENCE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            audio.writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
