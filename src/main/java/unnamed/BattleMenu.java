/*
 * Runs a menu screen as a table-driven state machine. Each state has a row of ints, returned by
 * actionTable(), giving its state code, captions, slot count, draw mode and one three-int entry
 * per slot. setState switches rows, and handleAction reacts to confirm or back actions: it records
 * each player's pick in picks, edits the name buffer, saves sound and volume, or calls
 * gameCanvas.startStage. handleKey moves selection under timing guards. drawContent picks a layout
 * by mode, and most layouts draw the five slots around the cursor on an arc. Shared state includes
 * selection, pickingPlayer, lastTick and scrollTick, and state changes must go through setState so
 * that slotActions and the cursor are rebuilt.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BattleMenu extends MenuScreen {
    /**
     * Fills the two-entry font array and loads the sprites and images used by the draw methods; it
     * must run before any draw call.
     */
    public final void load() {
        fonts = new GameCanvas[2];
        fonts[0] = Fixed.font;
        fonts[1] = Fixed.smallFont;
        // Resetting lastTick makes elapsedTicks() start from 0, so the arc radius in
        // drawScrollList grows from 0 up to its cap of 210 after 420 ticks.
        lastTick = MainGame.frameTick;
        headerSprite = new GlyphSet();
        headerSprite.setImage(GameCanvas2.pack.loadImage(16528424647305L), 2);

        cursorSprite = new GlyphSet();
        cursorSprite.setImage(GameCanvas2.pack.loadImage(147197627080416L), 4);
        iconSprite = GameCanvas2.pack.loadSprite(97935262240493L);
        frameImage = GameCanvas2.pack.loadImage(84920429345206L);
        titleImage = GameCanvas2.pack.loadImage(88982461996638L);

        Resources.resetState();
    }

    /**
     * Returns the current state's row: index 0 is the state code, 2, 3 and 5 are caption entries,
     * 8 is the slot count, 9 is the draw mode, and from 11 each slot takes three ints.
     */
    private static int[] actionTable() {
        return menuTables[menuIndex];
    }

    /**
     * Reads field i of the selected slot's triple. For example, selection 2 with i 1 reads t[11 +
     * 6 + 1] = t[18]. Field 0 is used as a StringTable index and field 1 as the action that -27
     * re-dispatches.
     */
    private static int actionAt(int i) {
        int[] t = menuTables[menuIndex];
        return t[11 + 3 * selection + i];
    }

    private boolean canSelect(int code, int lvlIdx) {
        // Returns true when the entry may be started: codes 11 and up while the bonus is open
        // (except 14), ordinary codes below 11 other than 5, code 5 or 14 once its level is
        // cleared, or anything while gameCanvas.allUnlocked is set.
        boolean bonusOpen = code >= 11 && !gameCanvas.isBonusLocked() && code != 14;
        boolean minor = code < 11 && code != 5;
        // The trailing isLevelCleared applies to both branches, so code 14 needs the bonus open
        // and its own level cleared.
        boolean extraCleared = (code == 5 && gameCanvas.isLevelCleared(lvlIdx) || code == 14 && !gameCanvas.isBonusLocked()) && gameCanvas.isLevelCleared(lvlIdx);
        return bonusOpen || minor || extraCleared || gameCanvas.allUnlocked;
    }

    /**
     * The outer switch either returns after doing its own transition, or breaks to the final
     * setState(action). The sound effect plays before any branch runs, so it plays even for
     * actions that change nothing.
     */
    public final void handleAction(int action) {
        if (GameCanvas.isString14Tampered()) {
            return;
        }
        int[] tab = actionTable();
        int current = tab[0];
        int mode = tab[9];
        // In player-slot mode (-5) the effect number follows the slot (selection 0 plays 1),
        // except for the four back actions. Elsewhere effect 5 plays, unless both the action and
        // the state are -23.
        if (mode == -5 && action != -28 && action != -37 && action != -20 && action != -22) {
            gameCanvas.playSfx(selection + 1);
        } else if (action != -23 || current != -23) {
            gameCanvas.playSfx(5);
        }
        switch (action) {
        case -40:
        case -31:
        case -9:
            // Coming from outside the -36/-5 chain, the chosen slot fixes how many picks follow:
            // playerCount = selection + 1, and picks is reallocated to hold one pick per
            // player. From inside the chain only the state changes and the saved pick at
            // pickingPlayer is restored.
            if (current != -36 && current != -5) {
                playerCount = selection + 1;
                picks = new int[playerCount];
                setState(action);
                // A fresh pick sequence also clears the group and level cursors used later by -1,
                // -33 and -10.
                selectedIndex = 0;
                targetIndex = 0;
                return;
            }
            setState(action);
            selection = picks[pickingPlayer];
            return;
        case -38:
            // A second -38 while already in -38 confirms: the data is reset, the cleared data is
            // saved, and the menu returns to state -3. The first -38 only enters the state.
            if (current == -38) {
                gameCanvas.resetData();
                gameCanvas.saveData();
                resetCursor();
                return;
            }
            setState(action);
            return;
        case -37:
        case -22:
        case -20:
            // In touch mode these back actions do nothing at all.
            if (!GameCanvas2.touchMode) {
                // Outside the -40/-9/-31 chain the action falls through to setState, except that
                // -22 is ignored until the game is complete.
                if (current != -40 && current != -9 && current != -31) {
                    if (action == -22 && !gameCanvas.isIncomplete() || action != -22) {
                        break;
                    }
                    return;
                }
                // Going back one player. Dropping below player 0 leaves the chain and clamps
                // the pointer so picks is never indexed at -1.
                --pickingPlayer;
                if (pickingPlayer < 0) {
                    setState(action);
                    pickingPlayer = 0;
                    selection = 0;
                    return;
                }
                // Restarting lastTick replays the arc's grow-in for the previous player's list.
                lastTick = MainGame.frameTick;
                selection = picks[pickingPlayer];
                return;
            }
            return;
        case -36:
        case -15:
        case -5:
            // Saves the pick for this player before advancing. State -1 does not overwrite the
            // slot, so the earlier value stays.
            if (current != -1) {
                picks[pickingPlayer] = selection;
            }

            ++pickingPlayer;
            // All the players' picks are made. Action -15 starts stage 0 with the first pick; the
            // other actions change state and step the pointer back so it stays inside picks.
            if (pickingPlayer == playerCount) {
                // Example with playerCount 2: the first -5 stores picks[0] and moves the pointer
                // to 1. The second stores picks[1], and the pointer reaches 2. The pointer is then
                // stepped back to 1, so a later back action can still index picks.
                if (action != -15) {
                    setState(action);
                    --pickingPlayer;
                    if (current == action) {
                        selection = picks[pickingPlayer];
                        return;
                    }
                    selection = 0;
                    return;
                }
                pickingPlayer = 0;
                // Stage mode 4 is started with the first player's pick after the pointer is
                // rewound. The code then falls through to reset lastTick and selection.
                gameCanvas.startStage(0, picks[0], 4);
            }

            lastTick = MainGame.frameTick;
            selection = 0;
            return;
        case -34:
            // Hands control to GameCanvas2 by writing its state and clearing pendingAction; this
            // menu's own state is left unchanged.
            GameCanvas2.state = 141;
            GameCanvas2.pendingAction = 0;
            return;
        case -33:
        case -1:
            // Coming back from the -13 prompt, the cursor is put back on the level's slot by
            // inverting targetIndex through findActionIndex.
            if (current == -13) {
                setState(action);
                selection = findActionIndex(targetIndex, selectedIndex);
                return;
            }

            // Here selection is a group slot, and it is kept in selectedIndex for the later level
            // lookup. A locked group ignores the action. An open one shows the popup before the
            // state changes.
            selectedIndex = selection;
            if (!gameCanvas.isLocked(selectedIndex)) {
                Fixed.showPopup(width, height, selectedIndex, false);
                setState(action);
                return;
            }
            return;
        case -30:
            // Deletes one character: the current position is zeroed first and the length is then
            // stepped back, clamped at 0, so the buffer keeps a terminator.
            pageBuffer[pageLength] = 0;
            --pageLength;
            if (pageLength < 0) {
                pageLength = 0;
                return;
            }
            return;
        case -29:
            // In touch mode, leaving -25 only goes ahead with slot 0 (selection <= 0). Otherwise
            // the chosen slot is kept in itemIndex for the -13 and -10 stage starts.
            if (GameCanvas2.touchMode) {
                if (current == -25) {
                    if (selection <= 0) {
                        itemIndex = selection;
                        setState(action);
                    }
                    return;
                }
                setState(action);
                return;
            }
            if (current == -25) {
                itemIndex = selection;
            }
            setState(action);
            return;
        case -27:
            // Re-dispatches to the action stored in the selected slot's triple, so one confirm key
            // can serve every slot of a state.
            handleAction(actionAt(1));
            return;
        case -26:
            // Commits the name when six characters have been entered or the cursor is on the end
            // slot 37. The buffer has 7 bytes, so indices 0 to 5 hold characters and index 6 stays
            // zero. Setting pageBuffer to null makes drawPasscode allocate a fresh buffer next
            // time.
            ++pageLength;
            if (pageLength < 6 && selection != 37) {
                return;
            }

            pageLength = 5;
            setState(-23);
            gameCanvas.writeSlot(Resources.scoreTable, Resources.newScore, pageBuffer);
            selection = Resources.scoreTable;
            gameCanvas.saveData();
            pageBuffer = null;
            return;
        case -21:
            // Both -21 and -4 set the range of text rows to page through and clear paging history,
            // then fall through to setState.
            rowStart = 226;
            rowLimit = 239;
            currentRow = rowStart;
            resetRows();
            break;
        case -19:
            // Slot 3 starts skillOrder[0] and sets the static itemUsed flag; any other open group
            // starts at its range start. Either way stage mode 2 gets the first pick.
            selectedIndex = selection;
            if (!gameCanvas.isLocked(selection)) {
                int stage = MainGame.findRangeStart(selectedIndex);
                if (selection == 3) {
                    stage = skillOrder[0];
                    itemUsed = true;
                }

                selection = 0;
                gameCanvas.startStage(stage, picks[0], 2);
                return;
            }
            return;
        case -17:
            // Cancelling restores the value saved on entry: from -7 the sound flag in confirmed,
            // from -2 the volume in pendingChoice. This undoes the previews that applyKeyEffect
            // played while the cursor moved. The menu then returns to -3.
            if (current == -7) {
                MainGame.soundOn = confirmed;
                if (!MainGame.soundOn) {
                    gameCanvas.stopPlayer();
                } else {
                    gameCanvas.playMenuMusic();
                    gameCanvas.startMusic();
                }
            } else if (current != -14 && current == -2) {
                gameCanvas.setVolumeLevel(pendingChoice);
                gameCanvas.stopPlayer();
                gameCanvas.startMusic();
            }

            resetCursor();
            return;
        case -13:
            // Starts the level fixed by -10, in mode 1, using the slot kept in itemIndex.
            selection = 0;
            gameCanvas.startStage(targetIndex, itemIndex, 1);
            return;
        case -11:
            // Only a second -11 with slot 1 chosen goes further; it enables the link and calls
            // onDestroy. Any other case just enters -11.
            if (current == -11 && selection == 1) {
                Overlay.setLinkEnabled(true);
                gameCanvas.onDestroy();
                return;
            }

            setState(action);
            return;
        case -10:
            try {
                Resources.newScore = 0;
                // The slot becomes a level code through menuOrder, and the level number is the
                // group's range start plus that code. Example: selection 10 gives menuOrder[10] =
                // 5, so a group starting at 15 targets level 20.
                int code = actionCodeFor(selection, false);
                targetIndex = MainGame.findRangeStart(selectedIndex) + code;
                boolean blocked = GameCanvas2.touchMode && code >= 3;
                if (!blocked) {
                    // A cleared level first goes to the -13 prompt, except in state -1, where it
                    // starts directly.
                    if (gameCanvas.isLevelCleared(targetIndex) && current != -1) {
                        setState(-13);
                        return;
                    }
                    if (canSelect(code, targetIndex)) {
                        selection = 0;
                        if (current == -1) {
                            // State -1 starts mode 3 with the first player's pick; other states
                            // start mode 0 with itemIndex.
                            gameCanvas.startStage(targetIndex, picks[0], 3);
                            return;
                        }
                        gameCanvas.startStage(targetIndex, itemIndex, 0);
                    }
                }
                return;
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        case -7:
            if (current == -7) {
                // The static snapshot holds the flag from before setSoundEnabled. Music restarts
                // only when sound is on and the flag differs from that snapshot.
                BattleMenu.soundOn = MainGame.soundOn;
                gameCanvas.setSoundEnabled(selection == 0);
                gameCanvas.saveData();
                if (!MainGame.soundOn) {
                    gameCanvas.stopPlayer();
                } else if (MainGame.soundOn != BattleMenu.soundOn) {
                    gameCanvas.playMenuMusic();
                    gameCanvas.startMusic();
                }

                resetCursor();
                return;
            }

            setState(action);
            // Entering -7 saves the current flag for a -17 cancel and puts the cursor on slot 0
            // for on or slot 1 for off.
            confirmed = MainGame.soundOn;
            selection = MainGame.soundOn ? 0 : 1;
            return;
        case -4:
            rowStart = 222;
            rowLimit = 223;
            currentRow = rowStart;
            resetRows();
            break;
        case -2:
            if (current == -2) {
                // On confirm, the slot index is the volume level; music is restarted so the new
                // level is used.
                gameCanvas.setVolumeLevel(selection);
                gameCanvas.stopPlayer();
                gameCanvas.startMusic();
                resetCursor();
                return;
            }

            // The cursor starts on the current volume level, so slot n stands for level n.
            setState(action);
            // pendingChoice remembers the volume level at entry so the -17 action can put it back
            // after live previews from applyKeyEffect.
            pendingChoice = MainGame.volumeLevel;
            selection = MainGame.volumeLevel;
            return;
        default:
            break;
        }
        setState(action);
    }

    /**
     * Returns to state -3, the screen every settings branch goes back to after confirming or
     * cancelling.
     */
    private void resetCursor() {
        setState(-3);
    }

    /**
     * Clears the paging cursor, the in-row offset and the back history, so reading restarts at
     * rowStart.
     */
    private void resetRows() {
        rowCursor = 0;
        subRow = 0;
        historyDepth = 0;
        currentRow = rowStart;
    }

    /**
     * The old code is read before super.setState switches tables, so selection and lastTick are
     * reset only on a real change. Re-entering the same state keeps the cursor where it is.
     */
    public final void setState(int action) {
        int oldAction = actionTable()[0];
        if (oldAction != action) {
            lastTick = MainGame.frameTick;
            selection = 0;
        }
        super.setState(action);
        int[] t = actionTable();
        // Re-entering name entry with a buffer already in use puts the cursor on the end slot 37.
        if (action == -26 && pageBuffer != null) {
            selection = 37;
        }
        // slotActions is rebuilt from the new row: each slot's text entry is mapped to an icon
        // frame by indexOfAction.
        int numSlots = t[8];
        slotActions = new int[numSlots];
        for (int slot = 0; slot < numSlots; ++slot) {
            int action2 = t[11 + slot * 3];
            slotActions[slot] = indexOfAction(action2);
        }
    }

    /**
     * Each row lists the text entries that share one icon frame, and the row index is the frame.
     * For example, 160 is in row 4, so a slot with entry 160 draws frame 4.
     */
    private static final int[][] indexLookup = {
        {64}, {65}, {66}, {67}, {82, 160}, {81, 161}, {155}, {156}, {157}, {158, 162},
        {113}, {28}, {103}, {2, 23}, {3, 22}, {29}, {31}, {123}, {18}, {6},
        {19, 74}, {12}, {122, 83}, {27}, {32}, {33}, {34}, {47}, {36, 37}
    };

    /**
     * Maps a level slot to a code inside a group, for 15 slots in all. Slot 5 maps to 6 and slot
     * 10 maps to 5; findActionIndex does the reverse.
     */
    public static final int[] menuOrder = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5, 11, 12, 13, 14 };
    /**
     * Alternate level codes; handleAction -19 starts skillOrder[0] for group slot 3.
     */
    public static final int[] skillOrder = { 11, 12, 13, 14, 26, 27, 28, 29, 41, 42, 43, 44 };
    /**
     * Bit masks that updateCombo tests one after another; all nine must match in a row.
     */
    public static final int[] comboKeys = { 1, 1, 2, 2, 4, 8, 4, 8, 256 };
    /**
     * Row labels for the statistics page; entry i is paired with statistics[targetOrder[i]].
     */
    public static final int[] itemCodes = { 105, 107, 166, 106, 108, 167, 168, 169 };
    /**
     * Maps each of the eight statistics rows to its index in gameCanvas.statistics; the length
     * sets the scroll limit (8 - 5 = 3).
     */
    public static final int[] targetOrder = { 0, 2, 5, 1, 3, 8, 6, 7 };

    /**
     * Rows follow the layout actionTable reads: state code first, slot count at index 8, draw mode
     * at index 9, then that many three-int slot entries from index 11. For example, the first row
     * gives 7 slots and has 11 + 21 = 32 values.
     */
    public static final int[][] actionScripts = {
        { -16, 1, 16, 7, -27, 6, -8, 0, 7, -9, 2, 27, -28, 0, 28, -23, 0, 174, -11, 0, 18, -17, 0, 19, -21, 0, 12, -4, 0, 6, -8, 0 },
        { -28, 1, 46, 7, -27, 5, -16, 0, 4, -9, 2, 29, -25, 0, 31, -37, 0, 123, -20, 0, 74, -22, 0 },
        { -23, 1, 104, 0, -12, 5, -16, 0, 5, -6, 2, 32, -23, 0, 33, -23, 0, 34, -23, 0, 37, -23, 0, 103, -23, 0 },
        { -21, 1, 19, 0, -12, 5, -32, 0, 0, -8, 2 },
        { -4, 1, 12, 114, -12, 5, -32, 0, 0, -8, 2 },
        { -17, 1, 18, 7, -16, 5, -16, 0, 0, -1, 2 },
        { -8, 1, 55, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -34, 0 },
        { -26, 1, 61, 7, -26, 122, -30, 0, 0, -7, 2 },
        { -38, 1, 109, 4, -27, 5, -17, 0, 2, -9, 2, 3, -17, 0, 2, -38, 0 },
        { -24, 1, 111, 4, -17, 5, -17, 0, 4, -2, 2, 155, -24, 0, 156, -24, 0, 157, -24, 0, 158, -24, 0 },
        { -35, 1, 112, 4, -17, 5, -17, 0, 4, -2, 2, 155, -35, 0, 156, -35, 0, 157, -35, 0, 158, -35, 0 },
        { -25, 1, 115, 7, -29, 5, -28, 0, 4, -5, 2, 116, -29, 0, 117, -29, 0, 118, -29, 0, 119, -29, 0 },
        { -29, 1, 39, 7, -33, 5, -25, 0, 3, -4, 2, 32, -33, 0, 33, -33, 0, 34, -33, 0 },
        { -33, 1, 40, 7, -10, 5, -29, 0, 0, -3, 2 },
        { -13, 1, 164, 7, -27, 5, -33, 0, 2, -9, 2, 2, -13, 0, 3, -33, 0 },
        { -22, 1, 63, 7, -27, 5, -28, 0, 4, -9, 2, 64, -31, 0, 65, -31, 0, 66, -31, 0, 67, -31, 0 },
        { -31, 1, 115, 7, -27, 5, -22, 0, 4, -5, 2, 116, -15, 0, 117, -15, 0, 118, -15, 0, 119, -15, 0 },
        { -37, 1, 63, 7, -9, 5, -28, 0, 4, -9, 2, 64, -9, 0, 65, -9, 0, 66, -9, 0, 67, -9, 0 },
        { -5, 1, 39, 7, -19, 5, -9, 0, 4, -4, 2, 32, -19, 0, 33, -19, 0, 34, -19, 0, 37, -19, 0 },
        { -6, 1, 75, 76, -19, 6, -16, 0, 2, -9, 2, 76, -19, 0, 77, -5, 0 },
        { -9, 1, 115, 7, -5, 5, -37, 0, 4, -5, 2, 116, -5, 0, 117, -5, 0, 118, -5, 0, 119, -5, 0 },
        { -40, 1, 115, 7, -36, 5, -20, 0, 4, -5, 2, 116, -36, 0, 117, -36, 0, 118, -36, 0, 119, -36, 0 },
        { -20, 1, 63, 7, -40, 5, -28, 0, 4, -9, 2, 64, -40, 0, 65, -40, 0, 66, -40, 0, 67, -40, 0 },
        { -14, 1, 113, 4, -14, 5, -17, 0, 2, -2, 2, 23, -14, 0, 22, -14, 0 },
        { -2, 1, 159, 4, -2, 5, -17, 0, 4, -2, 2, 155, -2, 0, 156, -2, 0, 157, -2, 0, 158, -2, 0 },
        { -7, 1, 160, 4, -7, 5, -17, 0, 2, -2, 2, 82, -7, 0, 161, -7, 0 },
        { -3, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 160, -7, 0, 162, -2, 0, 83, -38, 0, 113, -14, 0 },
        { -39, 1, 18, 7, -27, 5, -16, 0, 3, -1, 2, 162, -2, 0, 83, -38, 0, 113, -14, 0 },
        { -18, 1, 18, 7, -27, 5, -16, 0, 4, -1, 2, 82, -24, 0, 81, -35, 0, 83, -38, 0, 113, -14, 0 },
        { -36, 1, 39, 7, -1, 5, -40, 0, 3, -4, 2, 32, -1, 0, 33, -1, 0, 34, -1, 0 },
        { -1, 1, 40, 7, -10, 5, -36, 0, 0, -3, 2 },
        { -11, 1, 175, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -11, 0 }
    };

    /**
     * Static copy of MainGame.soundOn, taken at class load and again before each -7 confirm.
     */
    public static boolean soundOn;
    private GlyphSet headerSprite;
    private GlyphSet iconSprite;
    private GlyphSet cursorSprite;
    private Image frameImage;
    private Image titleImage;
    private MainGame gameCanvas;
    /**
     * Name being entered, allocated lazily by drawPasscode and set to null once -26 commits it.
     */
    public byte[] pageBuffer;
    /**
     * Write position in pageBuffer; -26 raises it and -30 lowers it.
     */
    private int pageLength = 0;
    private int comboStep = 0;
    /**
     * Offset at which the current page of text ends, as returned by drawMultiline; paging forward
     * continues from here.
     */
    private int rowCursor;
    private int subRow;
    /**
     * StringTable index of the current row; its text is at currentRow + 1, and paging moves by 2.
     */
    private int currentRow;
    private int rowLimit;
    private int rowStart;
    /**
     * One pick per player, kept statically so that stage starts can read picks[0].
     */
    public static int[] picks;
    private int playerCount;
    public int pickingPlayer;
    /**
     * Icon frame for each slot of the current state, rebuilt by setState.
     */
    private int[] slotActions;
    /**
     * Number of slots the cursor may reach, recomputed from the table and mode on each key.
     */
    private int visibleCount = 0;
    /**
     * Stack of {subRow, currentRow} pairs pushed when paging forward and popped when paging back.
     */
    private int[][] rowHistory = new int[64][2];
    private int historyDepth;
    public static boolean itemUsed;
    public boolean confirmed;
    public int pendingChoice;

    public boolean visible = true;

    private int selectedIndex = -1;
    private int targetIndex = -1;
    private int itemIndex = -1;
    private int lastTick;
    /**
     * -1 after a forward step, 1 after a backward step, 0 when idle; it tilts the arc while the
     * move animates.
     */
    private int scrollDirection;
    private int scrollTick;
    public int scrollOffset;
    public static int frameCounter;

    static {
        BattleMenu.soundOn = MainGame.soundOn;
    }

    public BattleMenu(MainGame canvas) {
        super();
        gameCanvas = canvas;
    }

    /**
     * Ticks since the last state change or player step; drives the arc's grow-in radius.
     */
    private int elapsedTicks() {
        return MainGame.frameTick - lastTick;
    }

    /**
     * Ticks since the last scroll input. Gaps over 1000 (including a frameTick wrap) count as 1000,
     * long idle, so a stale scrollTick cannot suppress input or hold the animation.
     */
    private int idleTicks() {
        if (GameCanvas.isString14Tampered()) {
            return 0;
        }
        int delta;
        if ((delta = Math.abs(MainGame.frameTick - scrollTick)) > 1000) {
            delta = 1000;
        }
        return delta;
    }

    /**
     * Nothing is drawn before graphics is set. Any error from the effects layer is printed and
     * swallowed, so the menu frame still draws.
     */
    public final void drawBackground() {
        if (graphics == null) {
            return;
        }
        try {
            int rnd = Fixed.randomInt(0, 250, 1) + 500;
            Fixed.effects.step((int) GameCanvas2.tickMillis);
            Fixed.effects.spawnEffect(graphics, gameCanvas.frameCount, rnd);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * In paging mode (-8), the title shows the current text row and the left caption is hidden by
     * clearing visible.
     */
    public final void drawMenu() {
        int[] tab = actionTable();
        int mode = tab[9];
        int entry;
        if ((entry = tab[2]) != 0) {
            graphics.drawImage(titleImage, width >> 1, 2, 17);
            if (mode == -8) {
                entry = currentRow;
                visible = false;
            } else {
                visible = true;
            }

            fonts[1].alignment = 1;
            fonts[1].drawEntry(graphics, width >> 1, 5, entry);
        }

        if ((entry = tab[3]) != 0 && visible) {
            fonts[1].alignment = 0;
            fonts[1].drawEntry(graphics, leftX(), rowY(), entry);
        }

        if ((entry = tab[5]) != 0) {
            fonts[1].alignment = 2;
            fonts[1].drawEntry(graphics, rightX(), rowY(), entry);
        }
    }

    /**
     * Chooses the body layout from the state's mode, then adds the unlocked notice for every mode.
     */
    public final void drawContent() {
        int[] tab = actionTable();
        int mode = tab[9];
        int current = tab[0];
        switch (mode) {
        case -8:
            drawPrimaryRow();
            break;
        case -7:
            drawPasscode();
            break;
        case -6:
            drawScrollList(tab[8], StringTable.texts[actionAt(0)].bytes, selection, 110, 60);
            drawItemList();
            break;
        case -5: {
            drawText(4, StringTable.texts[actionAt(0)].text, selection);
            if (current != -9 && current != -40 && current != -31) {
                break;
            }
            GameCanvas iconFont = fonts[0];
            // Shows the picking player (124 + pickingPlayer) above the 128 entry, only for
            // states in the pick chain.
            int y = iconFont.drawEntry(graphics, gameCanvas.getWidth() >> 1, 180, 124 + pickingPlayer);
            iconFont.drawEntry(graphics, gameCanvas.getWidth() >> 1, y, 128);
            break;
        }
        case -4: {
            drawActions(tab);
            // In a group list, a locked group shows hint 172. From state -29, an open group also
            // shows its cleared-level count.
            if (gameCanvas.isLocked(selection)) {
                fonts[0].drawEntry(graphics, width >> 1, 180, 172);
                break;
            }
            if (current == -29) {
                int y = fonts[0].drawEntry(graphics, width >> 1, 180, 102);
                fonts[0].drawInt(graphics, width >> 1, y, gameCanvas.countCleared(selection), 7);
            }
            break;
        }
        case -3:
            drawConfirm();
            break;
        case -1:
            drawText(tab[8] - 1, StringTable.texts[actionAt(0)].text, selection);
            break;
        default:
            drawActions(tab);
            if (current == -28) {
                // One hint per slot, so selection must stay below 4 in state -28. The last hint
                // changes when the game is incomplete.
                int[] hints = {170, 171, 171, gameCanvas.isIncomplete() ? 172 : 171};
                fonts[0].drawEntry(graphics, width >> 1, 180, hints[selection]);
            }
            break;
        }

        if (gameCanvas.allUnlocked) {
            fonts[0].alignment = 1;
            fonts[0].drawEntry(graphics, gameCanvas.getWidth() >> 1, gameCanvas.getHeight() - 20, 129);
        }
    }

    /**
     * Draws the page of the row that starts at subRow and stores where it ended in rowCursor. The
     * back arrow shows unless this is the very first page. The forward arrow shows while more rows
     * follow, or, on the last row, while the page has not reached lineCount.
     */
    private void drawPrimaryRow() {
        TextUtil row = StringTable.texts[currentRow + 1];
        try {
            rowCursor = fonts[0].drawMultiline(graphics, 20, 53, gameCanvas.getWidth() - 40, 260, row.text, subRow);
        } catch (Throwable e) {
            // drawing errors are ignored
        }

        if (currentRow > rowStart || currentRow == rowStart && subRow != 0) {
            Fixed.drawArrow(graphics, 10, gameCanvas.getHeight() / 2, 0, 9);
        }

        int lineCount = fonts[0].measureText(row);
        if (currentRow + 2 < rowLimit || currentRow + 1 == rowLimit && rowCursor < lineCount) {
            Fixed.drawArrow(graphics, gameCanvas.getWidth() - 10, gameCanvas.getHeight() / 2, 0, 8);
        }
    }

    /**
     * alt selects skillOrder; every shown caller passes false and so uses menuOrder.
     */
    private static int actionCodeFor(int slot, boolean alt) {
        if (alt) {
            return skillOrder[slot];
        }
        return menuOrder[slot];
    }

    /**
     * Example: range start 15 and levelCode 20 give relative code 5, which is at index 10. A code
     * that is not in menuOrder returns -1.
     */
    private int findActionIndex(int levelCode, int first) {
        int relativeCode = levelCode - MainGame.findRangeStart(first);
        for (int i = 0; i < menuOrder.length; i++) {
            if (menuOrder[i] == relativeCode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For states -33 and -1, finds the level under the cursor and shows its text. If it cannot be
     * started, it shows a lock hint. Otherwise -33 shows the cleared count, and -1 shows the
     * stored time or a fixed placeholder when the time is 0.
     */
    private void drawConfirm() {
        if (GameCanvas.isString12Tampered()) {
            return;
        }
        int[] tab = actionTable();
        int current = tab[0];
        GameCanvas font = fonts[0];
        if (current == -33 || current == -1) {
            int code = actionCodeFor(selection, false);
            int level = code;
            if (current == -33 || current == -1) {
                level += MainGame.findRangeStart(selectedIndex);
            }

            TextUtil textRow = StringTable.texts[177 + level];
            drawScrollList(visibleCount, textRow.bytes, selection, 110, 60);
            font.alignment = 1;
            // The lock test mirrors canSelect and the touch-mode block in -10, so the hint agrees
            // with what confirming would do.
            if (selection > 10 && gameCanvas.isBonusLocked() || (code == 5 || code == 14) && !gameCanvas.isLevelCleared(level) && !gameCanvas.allUnlocked || GameCanvas2.touchMode && code >= 3) {
                int y = font.drawEntry(graphics, width >> 1, 180, 172);
                if (code != 5 && !GameCanvas2.touchMode) {
                    font.drawEntry(graphics, width >> 1, y, 36);
                    return;
                }
            } else {
                if (current == -33) {
                    int y = font.drawEntry(graphics, width >> 1, 180, 176);
                    font.drawInt(graphics, width >> 1, y, gameCanvas.levelCleared[level], 6);
                    return;
                }
                if (gameCanvas.levelTimes[level] == 0) {
                    font.drawTextBytes(graphics, width >> 1, 180, new byte[]{45, 45, 58, 45, 45, 46, 45, 45, 0});
                    return;
                }
                Fixed.drawValueEntry(font, graphics, width >> 1, 180, gameCanvas.levelTimes[level]);
            }
        }
    }

    private void drawPasscode() {
        if (pageBuffer == null) {
            pageBuffer = new byte[7];
            pageLength = 0;
        }

        // The character under the cursor is written into the buffer live, so the name shows the
        // current choice before -26 confirms it. Slot 37 writes the terminator.
        pageBuffer[pageLength] = selection != 37 ? toPasscodeChar(selection) : (byte) 0;
        drawScrollList(38, pageBuffer, selection);
        int y = fonts[0].drawEntry(graphics, centerX, 180, 124 + frameCounter);
        fonts[0].drawEntry(graphics, centerX, y, 61);
    }

    // 0-25 map to 'A'-'Z', 26-35 to '0'-'9', the rest to a space
    private static byte toPasscodeChar(int n) {
        byte ch;
        if (n < 26) {
            ch = (byte) (n + 65);
        } else if (n < 36) {
            ch = (byte) (n + 48 - 26);
        } else {
            ch = 32;
        }
        return ch;
    }

    /**
     * Slots 0 to 3 show that page of high scores. Slot 4 shows five statistics rows starting at
     * scrollOffset. The first three rows go through drawValueEntry and the rest are drawn as plain
     * numbers, with arrows when more rows lie above or below.
     */
    private void drawItemList() {
        GameCanvas font = fonts[0];
        font.alignment = 0;
        if (selection != 4) {
            int page = selection;
            int y = 180;
            for (int i = 0; i < gameCanvas.highScores[page].length; ++i) {
                font.alignment = 0;
                font.drawTextBytes(graphics, 40, y, gameCanvas.highScoreNames[page][i]);
                font.alignment = 2;
                y = font.drawInt(graphics, gameCanvas.getWidth() - 50, y, gameCanvas.highScores[page][i], 6);
            }
            return;
        }

        int y = 180;
        for (int i = scrollOffset; i < scrollOffset + 5; ++i) {
            font.alignment = 0;
            font.drawEntry(graphics, 10, y, itemCodes[i]);
            font.alignment = 2;
            if (i < 3) {
                y = Fixed.drawValueEntry(font, graphics, gameCanvas.getWidth() - 10, y, gameCanvas.statistics[targetOrder[i]]);
            } else {
                y = font.drawInt(graphics, gameCanvas.getWidth() - 10, y, gameCanvas.statistics[targetOrder[i]], 5);
            }
        }

        if (scrollOffset != 0) {
            Fixed.drawArrow(graphics, width >> 1, 160, 0, 10);
        }

        if (scrollOffset + 5 != targetOrder.length) {
            Fixed.drawArrow(graphics, width >> 1, y + 1, 0, 11);
        }
    }

    /**
     * Draws one arc slot: the frame sprite always, then content by context. An empty slot (state
     * -1) stops after the frame. Player slots get a bobbing sprite, level slots get code icons and
     * lock or cleared markers, table slots get slotActions icons, and otherwise the slot is a name
     * character.
     */
    private void drawCursorRow(int x, int y, boolean selected, int state) {
        int[] t = actionTable();
        int mode = t[9];
        int current = t[0];
        headerSprite.drawFrame(graphics, x, y, selected ? 1 : 0);
        // Slot 6 of state -16 is left blank without the extra key, matching the shortened count in
        // drawActions and handleKey.
        if (state == -1 || current == -16 && !GameCanvas2.extraKey && state == 6) {
            return;
        }
        if (mode == -5) {
            int randomOffset = -5;
            if (selected) {
                randomOffset = Fixed.randomInt(0, 6, 20);
            }

            cursorSprite.drawFrame(graphics, x, y + randomOffset, state);
            if (GameCanvas2.touchMode && state >= 1) {
                drawMarker(x, y, false, -1);
            }
            return;
        }

        if (current == -33 || current == -1) {
            int code = actionCodeFor(state, false);
            if (code != 5 && code != 14) {
                if (code >= 11) {
                    iconSprite.drawFrame(graphics, x, y, 28);
                } else {
                    iconSprite.drawFrame(graphics, x, y, 24 + selectedIndex);
                    drawMarker(x, y, true, state + 1);
                }
            } else {
                iconSprite.drawFrame(graphics, x, y, 27);
            }

            int level = MainGame.findRangeStart(selectedIndex) + actionCodeFor(state, false);
            // In -33 a cleared level gets the -2 marker. Otherwise the lock conditions, the same
            // as drawConfirm's, add the -1 marker.
            if (gameCanvas.isLevelCleared(level) && (!GameCanvas2.touchMode || state < 3)) {
                if (current == -33) {
                    drawMarker(x, y, false, -2);
                    return;
                }
            } else if (gameCanvas.isBonusLocked() && state > 10 && code != 14 || (code == 5 || code == 14) && !gameCanvas.isLevelCleared(level) && !gameCanvas.allUnlocked || GameCanvas2.touchMode && state >= 3) {
                drawMarker(x, y, false, -1);
            }
            return;
        }

        if (slotActions.length > 0 && state < slotActions.length) {
            int icon = slotActions[state];
            iconSprite.drawFrame(graphics, x, y, icon);
            boolean touchBlocked = GameCanvas2.touchMode && (icon == 17 || icon == 16);
            // Icons 24 to 26 are group icons: they are numbered 1 to 3 and marked when that group
            // is locked.
            if (icon >= 24 && icon <= 26) {
                drawMarker(x, y, true, icon - 24 + 1);
                if (!gameCanvas.isLocked(icon - 24)) {
                    return;
                }
            } else {
                if (current == -16) {
                    return;
                }
                if (icon == 20 && gameCanvas.isIncomplete() || touchBlocked) {
                    drawMarker(x, y, false, -1);
                }
                if ((icon != 28 || !gameCanvas.isBonusLocked()) && !touchBlocked) {
                    return;
                }
            }
            drawMarker(x, y, false, -1);
            return;
        }

        fonts[0].alignment = 1;
        if (state != 37) {
            fonts[0].drawTextBytes(graphics, x, y - 8, new byte[]{toPasscodeChar(state), 0});
            return;
        }
        fonts[0].drawEntry(graphics, x, y - 8, 4);
    }

    /**
     * A value of 0 or more is drawn as a number, -1 as arrow 12 (10 pixels lower) and -2 as arrow
     * 13. It is offset 14 pixels left or right of the slot.
     */
    private void drawMarker(int x, int y, boolean left, int value) {
        int gap = left ? -14 : 14;
        if (value >= 0) {
            fonts[0].drawInt(graphics, x + gap, y - 5, value, 0);
            return;
        }
        if (value == -1) {
            Fixed.drawArrow(graphics, x + gap, y - 5 + 10, 0, 12);
            return;
        }
        if (value == -2) {
            Fixed.drawArrow(graphics, x + gap, y - 5, 0, 13);
        }
    }

    /**
     * Without the extra key, state -16 draws one slot fewer, hiding its last entry.
     */
    private void drawActions(int[] nodeTable) {
        if (nodeTable[8] > 0) {
            int count = nodeTable[8];
            int current = nodeTable[0];
            if (!GameCanvas2.extraKey && current == -16) {
                --count;
            }

            drawText(count, StringTable.texts[actionAt(0)].text, selection);
        }
    }

    private void drawScrollList(int itemCount, byte[] scriptData, int selectedSlot) {
        drawScrollList(itemCount, scriptData, selectedSlot, 110, 60);
    }

    private void drawText(int itemCount, String title, int selectedSlot) {
        drawScrollList(itemCount, title, selectedSlot, 110, 60);
    }

    /**
     * Places the five slots from selectedSlot - 2 to selectedSlot + 2 on a circle below the screen
     * center, 1838 angle units apart, using 12-bit fixed-point sine and cosine. For the first 100
     * idle ticks after a move, start is shifted by scrollDirection. Outside name entry, slots past
     * either end show as empty (-1). Example: selection 0 with 4 items leaves slots -2 and -1
     * empty.
     */
    private void drawScrollList(int itemCount, String title, int selectedSlot, int iconX, int textY) {
        if (itemCount <= 0) {
            return;
        }

        drawHeader(iconX);
        int current = actionTable()[0];
        int angle = (selectedSlot + 1) * 1838;
        int start;
        if (idleTicks() < 100 && scrollDirection != 0) {
            int progress = (100 - idleTicks() << 12) / 100;
            start = (FixedMath.mul(1838, progress) * -scrollDirection >> 4096) - angle;
        } else {
            start = -angle;
        }

        int centerY = gameCanvas.getHeight();
        int radius = Math.min(elapsedTicks() / 2, 210);
        int base = start - 6434;
        int first = selectedSlot - 2;
        int slotAngle = base + 1838 * first;
        for (int slot = first; slot < first + 5; slot++) {
            int x = (FixedMath.cosAngle(slotAngle += 1838) * radius >> 12) + (gameCanvas.getWidth() >> 1);
            int y = (FixedMath.sinAngle(slotAngle) * radius >> 12) + centerY;
            int state = slot % itemCount;
            if (current != -26) {
                state = slot % itemCount;
                if (slot >= itemCount || slot < 0) {
                    state = -1;
                }
            } else if (slot == -1) {
                state = 37;
            } else if (slot > visibleCount) {
                state = slot % itemCount;
            } else if (slot == -2) {
                state = 36;
            }
            drawCursorRow(x, y, slot % itemCount == selectedSlot, state);
        }

        // Edge arrows are drawn only while no move is animating; name entry always shows both
        // because it wraps.
        if (scrollDirection == 0) {
            if (selectedSlot < itemCount - 1 || current == -26) {
                Fixed.drawArrow(graphics, (gameCanvas.getWidth() >> 1) + 35, 110, 0, 8);
            }

            if (selectedSlot > 0 || current == -26) {
                Fixed.drawArrow(graphics, (gameCanvas.getWidth() >> 1) - 35, 110, 0, 9);
            }
        }

        fonts[0].alignment = 1;
        fonts[0].drawText(graphics, gameCanvas.getWidth() >> 1, textY, title);
    }

    /**
     * Same arc layout as the String overload, but the caption is drawn from bytes; geometry
     * changes must be made in both.
     */
    private void drawScrollList(int itemCount, byte[] scriptData, int selectedSlot, int iconX, int textY) {
        if (itemCount <= 0) {
            return;
        }

        drawHeader(iconX);
        int current = actionTable()[0];
        int angle = (selectedSlot + 1) * 1838;
        int start;
        if (idleTicks() < 100 && scrollDirection != 0) {
            int progress = (100 - idleTicks() << 12) / 100;
            start = (FixedMath.mul(1838, progress) * -scrollDirection >> 4096) - angle;
        } else {
            start = -angle;
        }

        int centerY = gameCanvas.getHeight();
        int radius = Math.min(elapsedTicks() / 2, 210);
        int base = start - 6434;
        int first = selectedSlot - 2;
        int slotAngle = base + 1838 * first;
        for (int slot = first; slot < first + 5; slot++) {
            int x = (FixedMath.cosAngle(slotAngle += 1838) * radius >> 12) + (gameCanvas.getWidth() >> 1);
            int y = (FixedMath.sinAngle(slotAngle) * radius >> 12) + centerY;
            int state = slot % itemCount;
            if (current != -26) {
                state = slot % itemCount;
                if (slot >= itemCount || slot < 0) {
                    state = -1;
                }
            } else if (slot == -1) {
                state = 37;
            } else if (slot > visibleCount) {
                state = slot % itemCount;
            } else if (slot == -2) {
                state = 36;
            }
            drawCursorRow(x, y, slot % itemCount == selectedSlot, state);
        }

        if (scrollDirection == 0) {
            if (selectedSlot < itemCount - 1 || current == -26) {
                Fixed.drawArrow(graphics, (gameCanvas.getWidth() >> 1) + 35, 110, 0, 8);
            }

            if (selectedSlot > 0 || current == -26) {
                Fixed.drawArrow(graphics, (gameCanvas.getWidth() >> 1) - 35, 110, 0, 9);
            }
        }

        fonts[0].alignment = 1;
        fonts[0].drawTextBytes(graphics, gameCanvas.getWidth() >> 1, textY, scriptData);
    }

    /**
     * Draws frameImage at the left edge, 30 pixels above the given value; the callers pass 110,
     * which gives 80.
     */
    private void drawHeader(int iconX) {
        graphics.drawImage(frameImage, 0, iconX - 30, 20);
    }

    /**
     * Updates the unlock combo, sets visibleCount for the mode, then steps selection. It returns
     * false after paging or a cursor step, and true when the key is ignored or only stops the
     * scroll.
     */
    public final boolean handleKey(int keyCode, int[] tab) {
        updateCombo(keyCode);
        // Any pending action or a return to the screen clears resumed on every key event.
        if (GameCanvas2.pendingAction > 0 || gameCanvas.resumed) {
            gameCanvas.resumed = false;
        }

        visibleCount = tab[8];
        int mode = tab[9];
        int current = tab[0];
        if (mode != -8) {
            visible = true;
        }

        switch (mode) {
        case -8:
            moveRow();
            return false;
        case -7:
            visibleCount = 38;
            break;
        case -6:
            if (selection == 4) {
                // On the statistics slot, flags 1 and 2 scroll the window one row, clamped to 0 to
                // 3 for eight rows shown five at a time.
                if (GameCanvas2.inputState == 1) {
                    if (MainGame.hasFlag(1) && !MainGame.hasFlag(5) && !MainGame.hasFlag(9)) {
                        --scrollOffset;
                    } else if (MainGame.hasFlag(2) && !MainGame.hasFlag(6) && !MainGame.hasFlag(10)) {
                        ++scrollOffset;
                    }
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    break;
                }
                if (scrollOffset > targetOrder.length - 5) {
                    scrollOffset = targetOrder.length - 5;
                }
                break;
            }

            scrollOffset = 0;
            break;
        case -5:
            visibleCount = 4;
            break;
        case -3:
            if (current != -33 && current != -1) {
                // Outside the level states, mode -3 lets flags 1 and 2 step targetIndex directly,
                // with no bounds check here.
                if (GameCanvas2.inputState == 1) {
                    if (MainGame.hasFlag(1)) {
                        --targetIndex;
                        break;
                    }
                    if (MainGame.hasFlag(2)) {
                        ++targetIndex;
                    }
                }
                break;
            }

            visibleCount = menuOrder.length;
            break;
        case -1:
            --visibleCount;
            break;
        default:
            break;
        }

        if (current == -16 && !GameCanvas2.extraKey) {
            --visibleCount;
        }

        if (visibleCount == 0) {
            return true;
        }
        // A step goes ahead only after more than 100 idle ticks, and only with inputState 1, or
        // with inputState 0 after more than 250 idle ticks.
        if (GameCanvas2.inputState != 1 && (idleTicks() <= 250 || GameCanvas2.inputState != 0) || idleTicks() <= 100) {
            return true;
        }
        if (MainGame.hasFlag(256)) {
            return true;
        }
        if (MainGame.hasFlag(512)) {
            return true;
        }

        int previous = selection;
        // Flag 8 steps forward. Name entry wraps (4 slots: 3 goes to 0); other states clamp at the
        // last slot and skip the scroll animation when clamped.
        if (MainGame.hasFlag(8) && !MainGame.hasFlag(10) && !MainGame.hasFlag(9)) {
            ++selection;
            if (current == -26) {
                if (selection > visibleCount - 1) {
                    selection = 0;
                }

                scrollDirection = -1;
                scrollTick = MainGame.frameTick;
            } else if (selection > visibleCount - 1) {
                selection = visibleCount - 1;
            } else {
                scrollDirection = -1;
                scrollTick = MainGame.frameTick;
            }

            GameCanvas2.inputState = 0;
        } else {
            // Without a clean flag 4 the arc stops animating and nothing moves.
            if (!MainGame.hasFlag(4) || MainGame.hasFlag(6) || MainGame.hasFlag(5)) {
                scrollDirection = 0;
                scrollTick = MainGame.frameTick;
                return true;
            }

            --selection;
            if (current == -26) {
                if (selection < 0) {
                    selection = visibleCount - 1;
                }

                scrollTick = MainGame.frameTick;
                scrollDirection = 1;
            } else if (selection < 0) {
                selection = 0;
            } else {
                scrollDirection = 1;
                scrollTick = MainGame.frameTick;
            }

            GameCanvas2.inputState = 0;
        }

        // Sound and volume level apply as soon as the cursor moves, before confirmation.
        applyKeyEffect(current);
        if (selection != previous) {
            if (current == -7) {
                if (!MainGame.soundOn) {
                    gameCanvas.stopPlayer();
                } else {
                    gameCanvas.playMenuMusic();
                    gameCanvas.startMusic();
                }
            }

            gameCanvas.playSfx(5);
        }

        return false;
    }

    /**
     * State -7 previews the sound flag from the slot. State -2 sets the slot as the volume and
     * restarts music so the level can be heard.
     */
    private void applyKeyEffect(int actionCode) {
        switch (actionCode) {
            case -7:
                gameCanvas.setSoundEnabled(selection == 0);
                return;
            case -2:
                gameCanvas.setVolumeLevel(selection);
                gameCanvas.stopPlayer();
                gameCanvas.startMusic();
                break;
            default:
                break;
        }
    }

    /**
     * Pages the text shown in mode -8. Flag 512 leaves to state -16. Forward paging pushes history
     * while more content exists, then continues from rowCursor, or moves two rows on when the page
     * has ended. Back paging pops the history.
     */
    private void moveRow() {
        if (GameCanvas.isString14Tampered()) {
            return;
        }
        if (MainGame.hasFlag(512)) {
            setState(-16);
            GameCanvas2.inputState = 0;
            return;
        }

        TextUtil row = StringTable.texts[currentRow + 1];
        if (GameCanvas2.inputState == 1 && idleTicks() > 100) {
            if (MainGame.hasFlag(8) && !MainGame.hasFlag(10) && !MainGame.hasFlag(9)) {
                scrollTick = MainGame.frameTick;
                int lineCount = fonts[0].measureText(row);
                if (currentRow + 2 < rowLimit || currentRow + 1 == rowLimit && rowCursor < lineCount) {
                    rowHistory[historyDepth][0] = subRow;
                    rowHistory[historyDepth][1] = currentRow;
                    ++historyDepth;
                }

                if (rowCursor != lineCount) {
                    subRow = rowCursor;
                }

                if (lineCount == rowCursor && currentRow + 2 < rowLimit) {
                    currentRow += 2;
                    subRow = 0;
                }

                TextUtil next = StringTable.texts[currentRow + 1];
                // Re-runs drawMultiline for the new position so rowCursor matches it before the
                // next key.
                rowCursor = fonts[0].drawMultiline(null, 20, 53, gameCanvas.getWidth() - 40, 260, next.text, subRow);
            } else if (MainGame.hasFlag(4) && !MainGame.hasFlag(5) && !MainGame.hasFlag(6)) {
                scrollTick = MainGame.frameTick;
                if (historyDepth > 0) {
                    --historyDepth;
                    subRow = rowHistory[historyDepth][0];
                    currentRow = rowHistory[historyDepth][1];
                } else {
                    subRow = 0;
                }
            }
        }

        GameCanvas2.inputState = 0;
    }

    // Tracks a key sequence; entering all of comboKeys in order sets gameCanvas.allUnlocked
    private void updateCombo(int key) {
        if (GameCanvas2.touchMode) {
            return;
        }
        // Counts only when inputState is 1. A non-matching key sets the count back to 0, so all
        // nine masks must come in an unbroken run.
        if (!gameCanvas.allUnlocked && GameCanvas2.inputState == 1) {
            if ((key & comboKeys[comboStep]) > 0) {
                ++comboStep;
                if (comboStep > comboKeys.length - 1) {
                    gameCanvas.allUnlocked = true;
                    return;
                }
            } else {
                comboStep = 0;
            }
        }
    }

    /**
     * Returns the first row of indexLookup that contains the value, or frame 0 when no row does.
     */
    private static int indexOfAction(int action) {
        int i = 0;
        while (true) {
            if (i >= BattleMenu.indexLookup.length) {
                break;
            }
            int j = 0;
            while (j < BattleMenu.indexLookup[i].length) {
                if (BattleMenu.indexLookup[i][j] == action) {
                    return i;
                }
                ++j;
            }
            ++i;
        }
        return 0;
    }
}
