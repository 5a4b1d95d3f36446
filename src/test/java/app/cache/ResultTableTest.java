package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An effect set stepping its rows from anchor A to anchor B, the way the map and menus run it. */
public class ResultTableTest {

    /** Two blank rows: start 2 frames apart, wait 1 frame at A, move over 4, stay 1 at B; result 5. */
    private static ResultTable twoRows(boolean overlay) {
        byte[] data = {
            2, 0, 1, 0, 2, 0, 1, 0, 1, 0, 4, 0,
            2, 0, 0, 0, 0,
            2, 0, 0, 0x20, 0,
            5, (byte) (overlay ? 1 : 0),
            (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 4,
        };
        ResultTable table = new ResultTable();
        table.load(data);
        table.sprites = new Cursor[] {new Cursor(), new Cursor()};
        table.imageA = new Cursor();
        table.imageB = new Cursor();
        table.imageB.setPosition(100, 0);
        return table;
    }

    @Test
    public void rowsWaitMoveAndFinish() {
        ResultTable table = twoRows(false);
        assertEquals(2, table.rowCount);
        table.restart();
        table.update();
        table.update();
        // Row 0 left A on its second frame and is a quarter of the way; row 1 has not started.
        assertEquals(25, table.coords[0]);
        assertEquals(0, table.subTimers[1]);
        assertEquals(-1, table.getResult());
        for (int frame = 0; frame < 20 && !table.finished; frame++) {
            table.update();
        }
        // Row 1 starts at frame 3 and is done after 1 + 4 + 1 more frames.
        assertEquals(9, table.stepIndex);
        assertTrue(table.finished);
        assertFalse(table.active);
        assertEquals(5, table.getResult());
        assertEquals(-1, table.getResult());
    }

    @Test
    public void overlayShowsOnlyDuringItsSpan() {
        ResultTable table = twoRows(true);
        table.restart();
        table.update();
        table.update();
        assertFalse(table.visible);
        table.update();
        assertTrue(table.visible);
        for (int frame = 0; frame < 4; frame++) {
            table.update();
        }
        assertFalse(table.visible);
    }

    @Test
    public void restartRunsTheSetAgain() {
        ResultTable table = twoRows(false);
        table.restart();
        for (int frame = 0; frame < 20; frame++) {
            table.update();
        }
        table.restart();
        assertFalse(table.finished);
        table.update();
        assertEquals(1, table.pointCounter);
        table.stop();
        table.update();
        assertEquals(1, table.stepIndex);
    }
}
