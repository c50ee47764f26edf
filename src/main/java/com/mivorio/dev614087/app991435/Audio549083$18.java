package com.mivorio.dev614087.app991435;

final class Audio549083$18 implements Runnable {
	final Audio549083 audio;
	final AudioItem item;
	
	Audio549083$18(final Audio549083 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same steps as with track info, but with every metadata field blank. Dialog 2 opens
		// only after editingMetadata is set.
		audio.removeDialog(3);
		Audio549083.access$5300(audio);
		Audio549083.access$5500(audio);
		audio.trackUrl = item.url;
		audio.trackTitle = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackComment = "";
		audio.itemTitle = item.title;
		Audio549083.access$5100(audio);
		audio.editingMetadata = true;
		audio.showDialog(2);
	}
	

}
