/*
 * Wraps one MediaPlayer for music and voice previews. A source loads asynchronously and starts
 * playing once prepared; asking again for the source loaded stops it while it is preparing or
 * playing and plays it from the start once it has finished; any other source replaces it.
 * Failures release the player and are reported through the optional Listener.
 */
package com.evveren.card.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

/** 试听播放器：异步加载，准备好后自动播放；同一来源再次播放即停止。 */
public final class AudioPlayerController {

    public interface Listener {
        void onPrepared(int durationMs);

        void onCompletion();

        void onError(String message);
    }

    private MediaPlayer player;
    /**
     * Identifies the loaded source ("asset:" + path, or the URI text); null when nothing is loaded.
     */
    private String source;
    private boolean prepared;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 播放 assets 里的内置音乐，如 music/xxx.mp3。 */
    public void playAsset(Context context, String assetPath) {
        MediaPlayer mp = load("asset:" + assetPath);
        if (mp == null) return;
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(assetPath);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            mp.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /** 播放用户选择的本地音频。 */
    public void playUri(Context context, Uri uri) {
        MediaPlayer mp = load(uri.toString());
        if (mp == null) return;
        try {
            mp.setDataSource(context, uri);
            mp.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /**
     * Returns a fresh player for key, or null when key is the source loaded and still preparing or
     * playing, which is then stopped.
     */
    private MediaPlayer load(String key) {
        boolean same = key.equals(source) && (!prepared || player.isPlaying());
        stop();
        if (same) return null;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        source = key;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer p) {
                if (p != player) return;
                prepared = true;
                p.start();
                if (listener != null) listener.onPrepared(p.getDuration());
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer p) {
                if (p == player && listener != null) listener.onCompletion();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player) fail();
                return true;
            }
        });
        return mp;
    }

    private void fail() {
        stop();
        if (listener != null) listener.onError("音频播放失败");
    }

    /** 暂停或继续；播放器未就绪时返回 false。 */
    public boolean toggle() {
        if (player == null || !prepared) return false;
        if (player.isPlaying()) player.pause();
        else player.start();
        return true;
    }

    public void stop() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
        }
        player = null;
        source = null;
        prepared = false;
    }

    public boolean hasSource() {
        return player != null;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /** 当前播放位置（毫秒）。 */
    public int position() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) player.seekTo(ms);
    }
}
