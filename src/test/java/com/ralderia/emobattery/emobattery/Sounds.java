/*
 * Registers every raw sound of the app with Robolectric's media player and records each player
 * created, so tests can read back, in order, which sound resources were used.
 */
package com.ralderia.emobattery.emobattery;

import android.media.MediaPlayer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** Gives Robolectric's media player the app's real sounds, as a phone has them, and notes each player made. */
final class Sounds {
    /**
     * This list is static and shared between tests, which is why register clears it.
     */
    private static final List<MediaPlayer> made = new ArrayList<>();

    static void register() throws IllegalAccessException {
        for (Field sound : R.raw.class.getFields()) {
            // Each resource id is given media of 300 ms with no preparation delay, under the same
            // resource URI a phone would use.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://com.ralderia.emobattery.emobattery/" + sound.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        made.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
    }

    /** The sounds made since the last call, in order. */
    static List<Integer> played() {
        List<Integer> sounds = new ArrayList<>();
        for (MediaPlayer player : made) {
            // This gives the resource id the player was created from.
            sounds.add(shadowOf(player).getSourceResId());
        }
        made.clear();
        return sounds;
    }
}
