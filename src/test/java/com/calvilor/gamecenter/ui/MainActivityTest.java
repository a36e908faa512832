package com.calvilor.gamecenter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private TestServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
	}

	@Test
	public void boardShowsSixLabelledCellsTheCatAndMore() {
		MainActivity board = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = (GridView) board.findViewById(R.id.board_grid);
		assertEquals(6, grid.getChildCount());
		String[] first = board.getResources().getStringArray(R.array.board_label_first);
		for (int i = 0; i < 6; i++) {
			TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.board_icon_label);
			assertEquals(first[i], label.getText().toString());
		}
		assertEquals(View.VISIBLE, board.findViewById(R.id.board_cat).getVisibility());
		assertNotNull(board.findViewById(R.id.board_cat_tips));
		assertEquals(View.VISIBLE, board.findViewById(R.id.board_more).getVisibility());
	}
}
