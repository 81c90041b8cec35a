/*
 * Checks PlayScreen's plop, gap-closing, blast and crawl rules on walls laid out by hand. setUp
 * starts a game and empties the wall, which also stops the ticker, so the grid changes only
 * through the calls under test.
 */
package de.drarotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

import harness.Headless;

/** PlayScreen's rules: which creatures plop, how the wall closes and crawls. */
public class PlayScreenTest
{
	private Main m;
	private int[][] grid;
	private int bottom;

	@Before
	public void setUp() throws Exception
	{
		Headless.init();
		m = MainTest.startGame();
		grid = MainTest.emptyWall(m);
		bottom = grid.length - 1;
	}

	@Test
	public void aConnectedGroupOfThreePlopsAndOfTwoDoesNot() throws Exception
	{
		grid[bottom][0] = grid[bottom][1] = grid[bottom-1][0] = 3; // three in an L
		grid[bottom][2] = 1;
		grid[bottom][3] = grid[bottom][4] = 2; // two
		grid[bottom-1][1] = 2; // touches the L only at a corner

		MainTest.plopAt(m, bottom, 3);
		// The two 2s at columns 3 and 4 aren't joined to the 2 at column 1, so nothing changes and
		// the score stays 0.
		assertEquals(2, grid[bottom][3]);
		assertEquals(0, m.playScreen.score);

		MainTest.plopAt(m, bottom, 1);
		// The L's three cells clear, the 2 above column 1 falls into the bottom row, column 0 has
		// nothing left to drop, and 3 squared gives 9.
		assertArrayEquals(new int[] {0, 2, 1, 2, 2}, new int[] {grid[bottom][0], grid[bottom][1], grid[bottom][2], grid[bottom][3], grid[bottom][4]});
		assertEquals(0, grid[bottom-1][0]);
		assertEquals(9, m.playScreen.score);
	}

	@Test
	public void theCreaturesAboveAPlopCloseTheGap() throws Exception
	{
		grid[bottom][0] = grid[bottom][1] = grid[bottom][2] = 1;
		grid[bottom-1][1] = 4;
		grid[bottom-2][1] = 5;
		MainTest.plopAt(m, bottom, 0);
		// Column 1 packs down, so the 4 and the 5 each drop one row.
		assertEquals(4, grid[bottom][1]);
		assertEquals(5, grid[bottom-1][1]);
		assertEquals(0, grid[bottom-2][1]);
	}

	@Test
	public void aSpecialCreatureBlastsTheCreaturesAroundIt() throws Exception
	{
		for (int r = bottom-2; r <= bottom; r++)
			for (int c = 0; c < 4; c++)
				grid[r][c] = 1;
		grid[bottom-3][0] = grid[bottom-3][3] = 4;
		grid[bottom-3][1] = 5;
		grid[bottom-3][2] = 6;
		grid[bottom-1][1] = 7;

		MainTest.plopAt(m, bottom-1, 1);
		// Nine filled cells around the special give 9 squared = 81; the row above falls onto
		// columns 0 to 2, while column 3 is outside the block and stays put.
		assertEquals(81, m.playScreen.score);
		// the 3x3 around it is gone, the row above falls, column 3 stays
		assertArrayEquals(new int[] {4, 5, 6, 1}, new int[] {grid[bottom][0], grid[bottom][1], grid[bottom][2], grid[bottom][3]});
		assertEquals(0, grid[bottom-1][0]);
		assertEquals(4, grid[bottom-3][3]);
	}

	@Test
	public void aNewRowCrawlsUpFromTheBottomAndTheGameGoesOnBelowTheTop() throws Exception
	{
		grid[bottom][2] = 6;
		// With the top row empty, the 6 moves up one row, a full random row appears, and the play
		// screen stays current.
		m.playScreen.crawl();
		grid = m.playScreen.grid;
		assertEquals(6, grid[bottom-1][2]);
		for (int c = 0; c < grid[bottom].length; c++)
			assertNotEquals(0, grid[bottom][c]);
		assertSame(m.playScreen, MainTest.current(m));
	}
}
