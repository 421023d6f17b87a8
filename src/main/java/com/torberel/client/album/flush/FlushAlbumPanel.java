/*
 * Adds nothing to its base album panel; the constructor only passes the given main object up.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

public class FlushAlbumPanel extends AlbumPanelBase {

	public FlushAlbumPanel( ImageMain main )
	{
		super( main );
	}
}
