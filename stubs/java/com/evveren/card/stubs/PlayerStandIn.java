/*
 * Stand-in media info for Robolectric's own MediaPlayer (a Robolectric shadow, not the app's
 * code). Before a data source is set, it decodes the MP3 behind it with jlayer and registers its
 * real duration, so prepare, onPrepared, the playback position and completion run as on a device.
 * A source that is no MP3 gets no media info, and Robolectric's player refuses it.
 */
package com.evveren.card.stubs;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

@Implements(MediaPlayer.class)
public class PlayerStandIn extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            register(DataSource.toDataSource(context, uri), in);
        } catch (IOException | RuntimeException unreadable) {
            // no media info: the player refuses it below
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // Positional reads leave the shared descriptor's position and open state alone.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer data = ByteBuffer.allocate((int) length);
        while (data.hasRemaining()) {
            if (channel.read(data, offset + data.position()) < 0) break;
        }
        register(DataSource.toDataSource(fd, offset, length), new ByteArrayInputStream(data.array(), 0, data.position()));
        super.setDataSource(fd, offset, length);
    }

    private static void register(DataSource source, InputStream in) {
        try {
            addMediaInfo(source, new MediaInfo(Mp3Pcm.decode(in).durationMs(), 0));
        } catch (IOException notMp3) {
            // no media info: the player refuses it
        }
    }
}
