package com.miritix.felakuti;

final class Audio539919$16 implements UrlTrackInfoTask.DataCallback {

    Audio539919$16(Audio539919 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onStreamStats(StreamStats streamstats)
    {
        Audio539919.access$3300(outer, item, streamstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other error codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    final Audio539919 outer;
    final AudioItem item;
}
