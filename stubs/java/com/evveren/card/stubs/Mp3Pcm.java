/*
 * Stand-in helper (not the app's code): decodes MP3 data to interleaved 16-bit PCM with the served
 * jlayer decoder, for the MediaExtractor and MediaPlayer stand-ins.
 */
package com.evveren.card.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes an MP3 stream frame by frame with jlayer into one interleaved 16-bit PCM array, keeping
 * the decoder's output rate and channel count.
 */
final class Mp3Pcm {
    final short[] pcm;
    final int sampleRate;
    final int channels;

    private Mp3Pcm(short[] pcm, int sampleRate, int channels) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    int durationMs() {
        return (int) (pcm.length / channels * 1000L / sampleRate);
    }

    /** Throws IOException when the data holds no MP3 frame. */
    static Mp3Pcm decode(InputStream in) throws IOException {
        try {
            Bitstream bits = new Bitstream(in);
            Decoder decoder = new Decoder();
            short[] all = new short[0];
            int used = 0;
            Header h;
            while ((h = bits.readFrame()) != null) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bits);
                int n = out.getBufferLength();
                if (used + n > all.length) all = Arrays.copyOf(all, Math.max(used + n, all.length * 2));
                System.arraycopy(out.getBuffer(), 0, all, used, n);
                used += n;
                bits.closeFrame();
            }
            if (used == 0) throw new IOException("no MP3 frame");
            return new Mp3Pcm(Arrays.copyOf(all, used), decoder.getOutputFrequency(), decoder.getOutputChannels());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("not an MP3: " + e.getMessage(), e);
        }
    }
}
