package com.renvofen.jlcam.ui.camera.settings.preferences;

import android.view.View;

/**
 * The row that shows a preference. A Java interface, so callers may read the view as
 * {@code getView()} or as {@code view}.
 */
public interface PreferenceViewDelegate {
    View getView();

    void updatePreference(Preference preference);
}
