/*
 * Runs the game screen as a state machine keyed by stateId. Each paint call advances the current
 * state by one frame, mostly through counters and calls on the shared GameState, then has
 * UiRenderer draw into the back buffer and copies that to the screen. setState swaps images: it
 * frees those of the state being left, loads those of the new state and then calls enterState.
 * Some transitions assign stateId directly and skip those steps. Key events go straight to
 * KeyController. The constructor reads saved options, sets the frame delay from difficulty and
 * starts the thread last.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The first three helpers are built with this screen. gameLogic is replaced by a fresh GameState
 * in state 33, so any local copy of it is stale after that point.
 */
public final class GameScreen extends GameCanvasBase implements Runnable {
    private TCA midlet = null;
    public GameState gameLogic = new GameState(this);
    public KeyController keyHandler = new KeyController(this);
    public UiRenderer uiRenderer = new UiRenderer(this);
    public ScenePlayer scenePlayer = new ScenePlayer();
    public AlphaPainter painter = new AlphaPainter();
    private Thread thread = new Thread(this);
    /**
     * Starts at 0, so the first setState call from the constructor runs the release branch for
     * state 0 before it loads state 0.
     */
    public byte stateId = 0;
    /**
     * The constructor uses it to compute the frame delay; it stays 1 unless the saved options give
     * another value.
     */
    public byte difficulty = 1;
    public boolean musicOn = true;
    /**
     * It is still 0 when the constructor adds it to the delay, and it is reset to 0 each time a
     * state 30 event ends.
     */
    public int frameDelayOffset = 0;
    public final String[] choiceNames = new String[]{"希安", "塞伊纳", "阿伊琳"};
    public final String[] statLabels = new String[]{"基本攻击力:", "基本防御力:", "攻击力增加:", "防御力增加:", "能量值增加:", "HP增加:", "MP增加:", "命中率增加:", "攻击率增加:", "躲避率增加:"};

    public GameScreen(TCA gameMidlet) {
        this.midlet = gameMidlet;
        try {
            // Options come as four ints: level, difficulty, and two flags where 0 means on for
            // scenePlayer.enabled and music.
            if (OptionStore.tryOpen("option.dat")) {
                int[] options = this.scenePlayer.loadOptions();
                this.scenePlayer.level = options[0];
                this.difficulty = (byte) options[1];
                if (options[2] == 0) {
                    this.scenePlayer.enabled = true;
                } else {
                    this.scenePlayer.enabled = false;
                }
                if (options[3] == 0) {
                    this.musicOn = true;
                } else {
                    this.musicOn = false;
                }
            }
        } catch (IOException ignored) {
        }
        // Volume is applied whether or not options were read, so a stored level takes effect at
        // once; an IOException while reading leaves every option at its default.
        this.scenePlayer.applyVolume();
        setState((byte) 0);
        // The delay falls by 40 per difficulty step: 150 at 0, 110 at 1, 70 at 2 and 30 at 3.
        super.setFrameDelay(150 - this.difficulty * 40 + this.frameDelayOffset);
        // The thread starts only after state 0 and the delay are in place.
        this.thread.start();
    }

    /**
     * In one frame the state logic runs first, then super.paint, then the renderer draws into the
     * back graphics, and the back buffer is copied to the screen at the top left, so each frame
     * shows the state just advanced.
     */
    public final void paint(Graphics g) {
        GameState gs = this.gameLogic;
        // Each case advances the current state by one frame; counters[0] and counters[1] are frame
        // counters that clearBuffers and the states themselves clear.
        switch (this.stateId) {
            case 0:
                // State 0 lasts 45 frames. It then stops sound, clears pendingAction and waits in
                // state 99.
                gs.counters[0]++;
                if (gs.counters[0] == 45) {
                    gs.stopSound();
                    gs.pendingAction = 0;
                    setState((byte) 99);
                    break;
                }
                break;
            case 1:
                gs.counters[0]++;
                // counters[0] cycles through 0, 1 and 2 and never stays at 3.
                if (gs.counters[0] == 3) {
                    gs.counters[0] = 0;
                }
                // Music restarts only when the scene player is idle, music is on and hasSave is
                // false; states 4 and 32 use the same test.
                if (!this.scenePlayer.playing && this.musicOn && !gs.hasSave) {
                    gs.playMusic(true);
                }
                break;
            case 4:
                // Every 10 frames the scroll value grows by fontHeight plus 8.
                if (gs.counters[1] % 10 == 0) {
                    gs.counters[0] += gs.fontHeight + 8;
                    gs.counters[1] = 0;
                }
                gs.counters[1]++;
                // The state ends once baseTime is positive but below four times fontHeight plus 8,
                // e.g. fontHeight 2 gives a limit of 40.
                if (gs.baseTime > 0 && gs.baseTime < (gs.fontHeight + 8) << 2) {
                    gs.stopSound();
                    // nextScene is cleared before setState(5), so enterState and state 5 already
                    // see 0.
                    gs.nextScene = 0;
                    setState((byte) 5);
                }
                if (!this.scenePlayer.playing && this.musicOn && !gs.hasSave) {
                    gs.playMusic(true);
                }
                break;
            case 5:
                // States 5 and 6 hand each frame entirely to GameState.
                gs.processStage();
                break;
            case 6:
                gs.update();
                break;
            case 21:
            case 33:
                // State 21 counts only while menuPages[0] is 2 and leaves after 10 frames; state
                // 33 counts while it is 3 and leaves after 20.
                if (this.stateId == 21 && gs.menuPages[0] == 2 || this.stateId == 33 && gs.menuPages[0] == 3) {
                    gs.counters[0]++;
                }
                if (this.stateId == 21 && gs.counters[0] == 10 || this.stateId == 33 && gs.counters[0] == 20) {
                    // cursors[0] is written after setState, so state 20 starts with 1 there
                    // whatever enterState left.
                    if (this.stateId == 21) {
                        setState((byte) 20);
                        gs.cursors[0] = 1;
                        break;
                    } else if (this.stateId == 33) {
                        gs.stopSound();
                        // The old GameState is stopped and dropped before a new one is built, so
                        // the collector gets a chance to free it first. setState(2) then runs
                        // enterState on the new object, while the local gs still points to the old
                        // one.
                        this.gameLogic = null;
                        System.gc();
                        this.gameLogic = new GameState(this);
                        setState((byte) 2);
                    }
                }
                break;
            case 30:
                gs.counters[0]++;
                if (gs.counters[0] == 10) {
                    // resultCode picks the next screen and its arguments; stateId is set directly,
                    // so setState's unload and load steps are skipped here.
                    switch (gs.resultCode) {
                        // Codes 0 to 3 open state 13 with menuPages 2 and 5, or 2 and 1 for code
                        // 3. A code outside 0 to 14 changes no state but still reaches the
                        // clean-up below.
                        case 0:
                        case 1:
                        case 2:
                            this.stateId = 13;
                            gs.menuPages[0] = 2;
                            gs.menuPages[1] = 5;
                            break;
                        case 3:
                            this.stateId = 13;
                            gs.menuPages[0] = 2;
                            gs.menuPages[1] = 1;
                            break;
                        case 4:
                        case 5:
                        case 7:
                            this.stateId = 15;
                            gs.menuPages[0] = 3;
                            break;
                        case 6:
                        case 14:
                            this.stateId = 15;
                            gs.menuPages[0] = 5;
                            break;
                        case 8:
                        case 9:
                        case 11:
                            this.stateId = 16;
                            gs.menuPages[0] = 1;
                            break;
                        case 10:
                            this.stateId = 16;
                            gs.menuPages[0] = 0;
                            break;
                        case 12:
                        case 13:
                            // Codes 12 and 13 load the job images and return to state 6. Only code
                            // 13 on stage 9 goes on into state 13 through setState, whose release
                            // step for state 6 frees nothing.
                            this.uiRenderer.loadJobImages();
                            this.stateId = 6;
                            if (gs.stage == 9 && gs.resultCode == 13) {
                                this.uiRenderer.releaseJobImages(1);
                                // menuPages[0] is set both before and after setState, since
                                // entering state 13 may overwrite it.
                                this.gameLogic.menuPages[0] = 1;
                                setState((byte) 13);
                                this.gameLogic.menuPages[0] = 1;
                                gs.lines = this.gameLogic.wrapLines(this.gameLogic.currentText, 4, 132);
                            } else if (gs.achievements[3] == 0 && gs.bossMode == 2) {
                                gs.unlockAchievement(3, 16);
                            }
                    }
                    // Whatever event ran, the counter, result code, frame delay offset and first
                    // banner image are cleared so the next event starts from zero.
                    gs.counters[0] = 0;
                    gs.resultCode = 0;
                    this.frameDelayOffset = 0;
                    this.uiRenderer.bannerImages[0] = null;
                }
                break;
            case 31:
                // counters[0] stops at 16, so the music switch at 1 runs only on the state's first
                // frame.
                if (gs.counters[0] < 16) {
                    gs.counters[0]++;
                }
                if (gs.counters[0] == 1) {
                    gs.stopSound();
                    // Unlike states 1, 4 and 32, this starts music once with argument false and
                    // ignores hasSave and the scene player.
                    if (this.musicOn) {
                        gs.playMusic(false);
                    }
                }
                break;
            case 32:
                if (!this.scenePlayer.playing && this.musicOn && !gs.hasSave) {
                    gs.playMusic(true);
                }
                if (gs.counters[1] % 10 == 0) {
                    gs.counters[0] += gs.fontHeight + 8;
                    gs.counters[1] = 0;
                }
                gs.counters[1]++;
                // The scroll ends when baseTime is positive but below the height of frameImages[0]
                // plus 20 pixels.
                if (gs.baseTime > 0 && (gs.baseTime < this.uiRenderer.frameImages[0].getHeight() + 20)) {
                    gs.stopSound();
                    setState((byte) 33);
                    // wrapLines gets 10 when clearCount is 0 and 12 otherwise; both calls pass 96.
                    if (gs.clearCount == 0) {
                        gs.lines = gs.wrapLines(gs.currentText, 10, 96);
                    } else {
                        gs.lines = gs.wrapLines(gs.currentText, 12, 96);
                    }
                }
                break;
            case 99:
                // State 99 waits until pendingAction becomes 1 or 2, and any other value keeps it
                // here. Value 2 also zeroes the scene level, turns music off and applies the new
                // volume before it enters state 1.
                if (gs.pendingAction == 1) {
                    gs.stopSound();
                    setState((byte) 1);
                } else if (gs.pendingAction == 2) {
                    gs.stopSound();
                    this.scenePlayer.level = 0;
                    this.musicOn = false;
                    this.scenePlayer.applyVolume();
                    setState((byte) 1);
                }
        }
        super.paint(g);
        this.uiRenderer.render(super.getBackGraphics());
        g.drawImage(super.getBackBuffer(), 0, 0, 20);
    }

    /**
     * Both key events pass to KeyController unchanged; no KeyMap translation is applied here.
     */
    public final void keyPressed(int keyCode) {
        this.keyHandler.handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.keyHandler.handleKeyRelease(keyCode);
    }

    /**
     * Order matters. The release switch reads the old stateId, then the field changes, then the
     * load switch reads the new value, and enterState runs last with the images in place.
     */
    public final void setState(byte state) {
        // Release the resources of the state being left
        UiRenderer renderer = this.uiRenderer;
        // Leaving state 6, 12, 18, 30 or any other unlisted state frees nothing here.
        switch (this.stateId) {
            case 15:
                renderer.releaseShopImages();
                break;
            case 13:
                renderer.releaseMenuImages();
                renderer.unloadTab();
                break;
            case 16:
                renderer.releaseCraftImages();
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 14:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // These states keep their images in frameImages 0 to 19, so all twenty slots are
                // cleared.
                for (int k = 0; k < 20; k++) {
                    renderer.frameImages[k] = null;
                }
        }
        this.stateId = state;
        // Load the sprites of the new state
        int portrait;
        // Most states load into frameImages, whose first twenty slots the release step clears on
        // exit. States 13, 15 and 16 use their own UiRenderer load and release pairs instead.
        switch (this.stateId) {
            case 0:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 3, "lo_", 0);
                break;
            case 1:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 4, "title_", 0);
                break;
            case 2:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "title_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "box_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 5, "menu_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 5, 6, "menu_", 5);
                break;
            case 3:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "menu_", 5);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 5, "heroCh_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 5, 6, "tap_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 6, 7, "info_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 7, 8, "info_", 2);
                UiRenderer.loadImageSeries(renderer.frameImages, 9, 11, "heroInfo_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 11, 12, "heroInfo_", 5);
                UiRenderer.loadImageSeries(renderer.frameImages, 12, 13, "Num_", 0);
                break;
            case 4:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "intro_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "info_", 3);
                // ending_ uses mode plus 1, so mode 0 loads number 1; state 32 loads number 0
                // separately.
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "ending_", this.gameLogic.mode + 1);
                break;
            case 5:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 3, "loading_", 0);
                break;
            case 7:
            case 9:
            case 10:
            case 11:
            case 21:
            case 24:
            case 33:
            case 34:
            case 35:
            case 36:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "menu_", 5);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "slot_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 3, 4, "tap_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 4, 5, "info_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 5, 6, "tap_", 1);
                UiRenderer.loadImageSeries(renderer.frameImages, 6, 7, "iNum_", 0);
                break;
            case 8:
            case 22:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 4, "option_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 4, 5, "tap_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 5, 6, "info_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 6, 7, "menu_", 5);
                break;
            case 13:
                renderer.loadMenuImages();
                renderer.loadTab();
                break;
            case 14:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 3);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "npcCh_", this.gameLogic.selected);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 4, "store_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 4, 5, "tap_", 0);
                break;
            case 15:
                renderer.loadShopImages(this.gameLogic.items);
                break;
            case 16:
                renderer.loadCraftImages();
                break;
            case 17:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 3);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "heroCh_", this.gameLogic.mode);
                // Below 15, selected picks an npcCh_ image, except on maps 23, 29 and 37, where
                // that slot gets nothing. A value of 15 loads heroCh_ 1, 16 loads heroCh_ 2, and
                // any higher value loads heroCh_ 0.
                if (this.gameLogic.selected < 15 && this.gameLogic.mapId != 23 && this.gameLogic.mapId != 29 && this.gameLogic.mapId != 37) {
                    UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "npcCh_", this.gameLogic.selected);
                } else if (this.gameLogic.selected >= 15) {
                    if (this.gameLogic.selected == 15) {
                        portrait = 1;
                    } else if (this.gameLogic.selected == 16) {
                        portrait = 2;
                    } else {
                        portrait = 0;
                    }
                    UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "heroCh_", portrait);
                }
                break;
            case 18:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "heroInfo_", 5);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "mapBar_", 0);
                break;
            case 19:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 1);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "statusMenu_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "statusMenu_", 2);
                UiRenderer.loadImageSeries(renderer.frameImages, 3, 4, "trade_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 4, 5, "info_", 0);
                break;
            case 20:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "menu_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 5, "menu_", 3);
                break;
            case 23:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "box_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "tap_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "info_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 3, 4, "menu_", 5);
                break;
            case 31:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "gameover_", 0);
                // gameover_ 0 and 4 are fixed, and the middle image follows mode plus 1, as in
                // states 4 and 32.
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "gameover_", this.gameLogic.mode + 1);
                UiRenderer.loadImageSeries(renderer.frameImages, 2, 3, "gameover_", 4);
                break;
            case 32:
                UiRenderer.loadImageSeries(renderer.frameImages, 0, 1, "ending_", 0);
                UiRenderer.loadImageSeries(renderer.frameImages, 1, 2, "ending_", this.gameLogic.mode + 1);
        }
        // enterState comes last so it sees the new stateId and the loaded images.
        this.gameLogic.enterState();
    }

    /**
     * Clears the helper references first, then calls notifyDestroyed on the MIDlet passed to the
     * constructor.
     */
    public final void destroyGame() {
        this.gameLogic = null;
        this.keyHandler = null;
        this.uiRenderer = null;
        this.scenePlayer = null;
        this.midlet.notifyDestroyed();
    }
}
