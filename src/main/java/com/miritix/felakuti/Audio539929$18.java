package com.miritix.felakuti;

final class Audio539929$18
    implements Runnable
{

    Audio539929$18(Audio539929 audio, AudioItem audioitem)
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
        Audio539929.access$5300(outer);
        Audio539929.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio539929.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio539929 outer;
    final AudioItem item;
}
