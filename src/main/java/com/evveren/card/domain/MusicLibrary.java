/*
 * Lists the bundled background tracks as two index-aligned arrays of display names and file names,
 * with bounds-checked lookups and a wrap-around step for cycling through them.
 */
package com.evveren.card.domain;

/** 背景音乐列表。 */
public final class MusicLibrary {
    public static final String[] NAMES = {
            "生日快乐纯音乐",
            "happy birthday-8bit",
            "生日祝福歌",
            "HBD To You",
            "Celebrate",
            "Happy Birthday  Bulan Sutena",
    };
    public static final String[] FILES = {
            "music-5de3020a5f704ee881936e2152bc6c67.mp3",
            "music-d4f80e1ef1f64e63bc9939531cca20ec.mp3",
            "music-e99ac82cb15e4b6ca104f152461c1d57.mp3",
            "music-8fb7404f9e594526bfa3847115872c3e.mp3",
            "music-89a8023f8965419c951b24ba8a3ba212.mp3",
            "music-598857ad511c428082fa2c6891eb8f08.mp3",
    };

    private MusicLibrary() {
    }

    public static int size() {
        return FILES.length;
    }

    public static String nameOf(int index) {
        // Out-of-range indexes return null instead of throwing.
        return (index < 0 || index >= NAMES.length) ? null : NAMES[index];
    }

    public static String fileOf(int index) {
        return (index < 0 || index >= FILES.length) ? null : FILES[index];
    }

    public static int next(int index) {
        // Wraps past the last track: with six tracks, 5 gives 0, and adding size() makes -1 map to
        // 0 rather than a negative remainder.
        return (index + 1 + size()) % size();
    }
}
