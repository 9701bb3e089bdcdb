package com.miritix.felakuti;

final class Audio539919$18
    implements Runnable
{

    Audio539919$18(Audio539919 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same display as the track info callback but with no lookup result: only title and
        // description come from the item.
        outer.removeDialog(3);
        Audio539919.access$5300(outer);
        Audio539919.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio539919.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio539919 outer;
    final AudioItem item;
}
