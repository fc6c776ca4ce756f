/*
 * Callback bound to an owner and one AudioItem: a successful fetch hands the result to the owner
 * to show for that item, while some errors store the returned text on the owner.
 */
package com.belrobex.TFLOW;

final class Audio534061$16 implements TrackInfoFetcher.FetchCallback {
  final Audio534061 owner;
  final AudioItem item;
  
  
  
  Audio534061$16(final Audio534061 owner, final AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }


  
  @Override
  public final void onFetched(final TrackInfo2 trackInfo2) {
    owner.showTrackInfo(item, trackInfo2);
  }

  
  @Override
  public final void onError(final String html, final int errorCode) {
    /* Keep the text only for error codes -3 and -1 */
    boolean saveBadHtml = false;
    switch(errorCode) {
      case -3:
        /* Fall-through */
      case -1:
        saveBadHtml = true;
        break;
      default:
    }
    if (saveBadHtml) {
      // Each qualifying error overwrites whatever text an earlier one stored.
      owner.lastBadHtml = html;
    }
  }
}
