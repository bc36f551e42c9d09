// Stands in for the ad network's banner view: it loads nothing and stays empty.
package adnetwork;

import android.content.Context;
import android.view.View;

public class Banner extends View {

	public Banner(Context context) {
		super(context);
		// Nothing ever loads, so the banner takes no room.
		setVisibility(GONE);
	}

	public void load() {
	}
}
