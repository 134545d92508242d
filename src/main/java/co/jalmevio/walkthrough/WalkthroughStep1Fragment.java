package co.jalmevio.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.jalmevio.R;

/**
 * Walkthrough intro page 1: a picture and a message. Tapping the page moves to the next one.
 */
public class WalkthroughStep1Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.walkthrough_step_1_layout,
				container, false);

		// Tapping anywhere on the page advances to the next page.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((WalkthroughActivity) getActivity()).moveToNextPage();
			}
		});

		return v;
	}
}
