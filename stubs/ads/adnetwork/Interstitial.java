// Stands in for the ad network's interstitial ad: it never has an ad, so every load fails and
// show does nothing.
package adnetwork;

import android.app.Activity;
import android.content.Context;

public class Interstitial {

	public interface Listener {
		void onLoaded();

		void onFailedToLoad();

		void onClosed();
	}

	private Listener listener;

	public Interstitial(Context context) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void load() {
		if(listener != null) {
			listener.onFailedToLoad();
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean show(Activity activity) {
		return false;
	}
}
