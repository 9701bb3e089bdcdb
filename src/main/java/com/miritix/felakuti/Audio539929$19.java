package com.miritix.felakuti;

import android.widget.Toast;

final class Audio539929$19
    implements Runnable
{

    Audio539929$19(Audio539929 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio539929 outer;
}
