/*
 * Opens the track-info dialog for one audio item without fetched data: title and description come
 * from the item and every other field is left blank.
 */
package com.belrobex.TFLOW;

final class Audio534062_18 implements Runnable {
    final Audio534062 owner;
    final AudioItem item;

    Audio534062_18(Audio534062 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio534062.clearTrackInfoState(owner);
        // Here the dialog is prepared before the fields are filled, while Audio534062_17 fills
        // them first.
        Audio534062.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio534062.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
