package cn.valmevex.mydoctor;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The host's Visualizer: Robolectric's, plus the capture-size range a device reports (the native
 * getCaptureSizeRange gives null here).
 */
@Implements(Visualizer.class)
public class HostVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }
}
