package com.miritix.felakuti;

final class Audio539929$17
    implements TrackInfoCallback
{

    Audio539929$17(Audio539929 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audio539929.access$5300(outer);
        outer.trackTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track do not
        // remain.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio539929.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio539929.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio539929 outer;
    final AudioItem item;
}
