/*
 * Loads and releases the image sets for maps, the player's job and monsters, and draws the player
 * sprite with its stacked effect layers. loadMap reads a map resource into the shared tile arrays
 * on game.gameLogic, patches some tiles depending on story progress, then loads cell and object
 * images and starts the map music; clearMap empties all of it again.
 * loadJobImages/releaseJobImages and loadMonsterImages/loadBossImages/clearMonsterImages fill and
 * empty the image arrays that drawCharacter and its helpers read, so a load must come before the
 * matching draws. Positions taken from playerX/playerY or monster offsets always have drawX and
 * count added.
 */
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    /**
     * Owning screen; every method reaches map, player and monster state through game.gameLogic, so
     * this must be set before any call.
     */
    public GameScreen game = null;
    /**
     * Slot 0 receives the teleport frames loaded by reloadTeleport, which panelMode 6 draws.
     */
    public Image[] frameImages = new Image[20];
    private int originX = 0;
    private int originY = 0;
    private int animPhase = 5;
    /**
     * Map cell images, filled from the tile-set named in the map header; clearMap nulls all 60
     * slots.
     */
    private Image[] cellImages = new Image[60];
    /**
     * Slot 0 receives the map's object sheet ("ob_"); the slots from 1 on receive NPC images on
     * maps 0 and 38.
     */
    private Image[] buttonImages = new Image[6];
    /**
     * drawX is added to every x and count to every y that is derived from player or monster
     * coordinates.
     */
    public int drawX = 0;
    public int count = 0;
    /**
     * Job sprite sheet that supplies the body frames for most panel modes; releaseJobImages keeps
     * it on maps 0 and 38.
     */
    private Image background = null;
    /**
     * Job effect sheet drawn by drawJobEffect.
     */
    private Image overlay = null;
    /**
     * Halo image; loadJobImages loads it only for jobType 1 and 2.
     */
    private Image highlight = null;
    /**
     * Body frame numbers looked up as frameTable[row][sub]. Rows 0-3 have four columns and rows
     * 4-11 have three. Example: row 1 with sub 2 gives frame 5.
     */
    private byte[][] frameTable = {
        {1, 0, 2, 0},
        {4, 3, 5, 3},
        {7, 6, 8, 6},
        {10, 9, 11, 9},
        {12, 13, 13},
        {14, 15, 15},
        {16, 17, 17},
        {18, 19, 19},
        {20, 21, 21},
        {22, 23, 23},
        {24, 25, 25},
        {26, 27, 27}
    };
    /**
     * Effect offsets (dx, dy) for part 0, looked up at row index + variant*4, so rows 0-3 serve
     * variant 0 and rows 4-7 serve variant 1. Example: index 2 with variant 1 uses row 6, which is
     * (-16, -48).
     */
    private byte[][] costTable = {
        {6, -50}, {-15, -41}, {-22, -35}, {-7, -44},
        {-17, -47}, {-9, -44}, {-16, -48}, {-7, -43}
    };
    /**
     * Same layout as costTable, used for part 1.
     */
    private byte[][] jobTableB = {
        {-17, -33}, {-18, -29}, {-16, -33}, {-19, -28},
        {-13, -43}, {-11, -44}, {-14, -41}, {-10, -42}
    };
    /**
     * Same layout as costTable, used for part 2.
     */
    private byte[][] jobTableC = {
        {1, -45}, {-11, -37}, {-13, -36}, {0, -37},
        {1, -35}, {-15, -30}, {-14, -32}, {-2, -30}
    };
    /**
     * Effect layers: slots 4-8 hold tier images (tier+3), slots 10-12 aura images (kind+9), slot
     * 13 the timed effect and slot 14 the flash.
     */
    public Image[] effectImages = new Image[21];
    /**
     * Head effect sheets: slot 5 for jobType 0, slot 7 for jobType 1, slot 8 for jobType 2.
     */
    public Image[] headFrames = new Image[9];
    private int frameIndex = 0;
    /**
     * Slots 0 and 1 hold monster sprites, slot 2 the death frames and slot 3 the boss skill sheet.
     */
    private Image[] arrowImages = new Image[4];
    /**
     * "monlong" sheets: slot 0 belongs to the first monster id and slot 1 to the second.
     */
    private Image[] arrows = new Image[2];
    private int blinkPhase = 0;

    public final void loadMap() {
        // Header byte 0 is the tile-set id, reused in the image, object and music names; byte 1 is
        // the cell image count; bytes 2 and 3 are the width and height.
        byte[] mapData = game.playerData.readResource(new StringBuffer().append("/text/map_").append(game.gameLogic.mapId).append(".dat").toString());
        game.gameLogic.mapWidth = mapData[2];
        game.gameLogic.mapHeight = mapData[3];
        // Tile pairs (type, attribute) start after a 10-byte header.
        int offset = 10;
        // Tiles are stored row-major. With width 40, row 1 col 0 starts at 10 + 1*40*2 = 90.
        for (int row = 0; row < game.gameLogic.mapHeight; row++) {
            for (int col = 0; col < game.gameLogic.mapWidth; col++) {
                game.gameLogic.tileTypes[row][col] = mapData[offset];
                game.gameLogic.tileAttrs[row][col] = mapData[offset + 1];
                offset += 2;
            }
        }
        // Story patches run only while storyFlag is 0. Each one overwrites three attribute columns
        // on two rows. For example, fillTiles(33, 33, 17, 18, 8) sets columns 33-35 of rows 17 and
        // 18 to 8.
        if (game.gameLogic.storyFlag == 0) {
            if (game.gameLogic.mapId == 22 && game.gameLogic.chapter == 11) {
                fillTiles(33, 33, 17, 18, 8);
            } else if (game.gameLogic.mapId == 22 && game.gameLogic.chapter == 14) {
                fillTiles(33, 33, 17, 18, 96);
            } else if (game.gameLogic.mapId == 28 && game.gameLogic.chapter == 21) {
                fillTiles(12, 12, 15, 16, 108);
            } else if (game.gameLogic.mapId == 27 && game.gameLogic.chapter == 20) {
                fillTiles(26, 26, 17, 18, 118);
            }
        }
        // On map 0, four attribute cells are cleared for chapters 13-20, and for chapter 21 while
        // storyFlag is still 0.
        if (game.gameLogic.mapId == 0 && (game.gameLogic.chapter >= 13 && game.gameLogic.chapter < 21
                || game.gameLogic.chapter == 21 && game.gameLogic.storyFlag == 0)) {
            game.gameLogic.tileAttrs[17][9] = 0;
            game.gameLogic.tileAttrs[22][22] = 0;
            game.gameLogic.tileAttrs[8][22] = 0;
            game.gameLogic.tileAttrs[19][39] = 0;
        }
        // Map 29 ignores the header and always loads 17 images of tile-set 7.
        if (game.gameLogic.mapId == 29) {
            loadImageSeries(cellImages, 0, 17, "map7_", 0);
        } else {
            loadImageSeries(cellImages, 0, mapData[1], new StringBuffer().append("map").append(mapData[0]).append("_").toString(), 0);
        }
        // Maps 29, 23 and 37 skip the object sheet; these are the same maps on which drawCharacter
        // draws boss skill effects.
        if (game.gameLogic.mapId != 29 && game.gameLogic.mapId != 23 && game.gameLogic.mapId != 37) {
            loadImageSeries(buttonImages, 0, 1, "ob_", mapData[0]);
        }
        if (game.gameLogic.mapId == 0 || game.gameLogic.mapId == 38) {
            loadImageSeries(buttonImages, 1, 6, "npc_", 0);
        }
        // The music name is taken from the tile-set id, so maps that share a tile-set share a
        // track.
        game.playerData.playMusic(new StringBuffer().append("/sound/bg_").append(mapData[0]).toString(), (byte) 5);
    }

    /**
     * Writes three consecutive columns, from xA on rowA and from xB on rowB. Callers must keep
     * column + 2 and both rows inside the 60x60 tile arrays.
     */
    public final void fillTiles(int xA, int xB, int rowA, int rowB, int value) {
        for (int k = 0; k < 3; k++) {
            game.gameLogic.tileAttrs[rowA][k + xA] = (byte) value;
            game.gameLogic.tileAttrs[rowB][k + xB] = (byte) value;
        }
    }

    /**
     * Zeros the whole 60x60 grid whatever the current map size is, so no tiles from a larger
     * previous map are left behind.
     */
    public final void clearMap() {
        for (int index = 0; index < 60; index++) {
            cellImages[index] = null;
        }
        for (int index = 0; index < 6; index++) {
            buttonImages[index] = null;
        }
        for (int row = 0; row < 60; row++) {
            for (int col = 0; col < 60; col++) {
                game.gameLogic.tileTypes[row][col] = 0;
                game.gameLogic.tileAttrs[row][col] = 0;
            }
        }
    }

    /**
     * Layers are drawn in a fixed order, each over the last: halo, items, body chosen by
     * panelMode, tier, aura, flash, timed effect, then boss skills. In mode 2, part picks the
     * offset table; sub picks the frameTable column, and -1 is treated as 0. The flash and effect
     * timers are decremented here, so each call advances them by one frame.
     */
    private void drawCharacter(int part, int index, int sub, int x, int y) {
        if (game.gameLogic.hasHalo) {
            UiRenderer self = this;
            self.drawAligned(self.highlight, 3, self.game.gameLogic.highlightX, self.game.gameLogic.highlightY, 18, 18, self.game.gameLogic.highlightFrame);
        }
        if (game.gameLogic.hasBadge) {
            drawItem(0);
        }
        if (game.gameLogic.hasRing) {
            drawItem(1);
        }
        // Mode 0 draws frame index+32 and mode 3 draws index+28. Mode 1 looks the frame up in
        // frameTable. Mode 2 adds job effects, and mode 4 delegates to drawStatRow.
        switch (game.gameLogic.panelMode) {
            case 0:
                drawAligned(background, 33, x, y, 30, 36, index + 32);
                break;
            case 1:
                if (sub == -1) {
                    sub = 0;
                }
                drawAligned(background, 33, x, y, 30, 36, frameTable[index][sub]);
                break;
            case 2:
                if (sub == -1) {
                    sub = 0;
                }
                // Part 0 with variant 2 or higher uses its own inline offsets and overlay frame
                // rowIndex+8. Example: index 1 with sub 1 draws overlay frame 9 at (-10, -43).
                if (part == 0) {
                    if (game.gameLogic.variant < 2) {
                        drawJobPart(game.gameLogic.kind, index, sub, x, y, costTable, game.gameLogic.variant);
                        break;
                    }
                    byte kind = game.gameLogic.kind;
                    int posY = y;
                    int posX = x;
                    int subIndex = sub;
                    int rowIndex = index;
                    UiRenderer self = this;
                    byte[][] offsets = {{-11, -45}, {-10, -43}, {-31, -28}, {-6, -28}};
                    self.drawAligned(self.background, 33, posX, posY, 30, 36, self.frameTable[rowIndex + kind][subIndex]);
                    if (subIndex == 1) {
                        self.drawJobEffect(offsets[rowIndex][0], offsets[rowIndex][1], 33, 42, rowIndex + 8);
                    }
                    break;
                }
                if (part == 1) {
                    drawJobPart(game.gameLogic.kind, index, sub, x, y, jobTableB, game.gameLogic.variant);
                    break;
                }
                if (part == 2) {
                    drawJobPart(game.gameLogic.kind, index, sub, x, y, jobTableC, game.gameLogic.variant);
                }
                break;
            case 3:
                drawAligned(background, 33, x, y, 30, 36, index + 28);
                break;
            case 4:
                drawStatRow(index, game.gameLogic.statIndex, x, y);
                break;
            case 5:
                // For index 1-3, two copies are drawn at alpha 120. Their positions come from
                // offsets[index-1] as (x+[0], y+[2]) and (x+[1], y+[3]). Example: index 1 gives
                // copies at (x, y-20) and (x, y-10). Alpha returns to 255 so that later layers are
                // opaque.
                if (index > 0) {
                    game.painter.setAlpha(120);
                    int[][] offsets = {{0, 0, -20, -10}, {20, 10, 0, 0}, {-20, -10, 0, 0}};
                    drawAligned(background, 33, x + offsets[index - 1][0], y + offsets[index - 1][2], 30, 36, index + 28);
                    drawAligned(background, 33, x + offsets[index - 1][1], y + offsets[index - 1][3], 30, 36, index + 28);
                    game.painter.setAlpha(255);
                }
                // With showHero off, a plain frame is drawn. With sub 2, column 0 of frameTable
                // row index+4 is used for jobs 0 and 1, and row index+8 for other jobs. Otherwise
                // the head sheet is drawn before the body for index 0 (and index 2 of job 2), and
                // after the body for indices 1-3, so in those cases it covers the body.
                if (!game.gameLogic.showHero) {
                    drawAligned(background, 33, x, y, 30, 36, index + 28);
                } else if (sub == 2) {
                    if (game.gameLogic.jobType != 0 && game.gameLogic.jobType != 1) {
                        drawAligned(background, 33, x, y, 30, 36, frameTable[index + 8][0]);
                    } else {
                        drawAligned(background, 33, x, y, 30, 36, frameTable[index + 4][0]);
                    }
                } else {
                    if (index == 0) {
                        if (game.gameLogic.jobType == 0) {
                            drawAligned(headFrames[5], 4, x + 6, y - 45, 29, 49, 0);
                        } else if (game.gameLogic.jobType == 1) {
                            drawAligned(headFrames[7], 4, x - 20, y - 36, 38, 35, 0);
                        } else {
                            drawAligned(headFrames[8], 4, x - 18, y - 35, 42, 30, 0);
                        }
                    } else if (index == 2 && game.gameLogic.jobType == 2) {
                        drawAligned(headFrames[8], 4, x - 19, y - 34, 42, 30, 0);
                    }
                    if (game.gameLogic.jobType != 0 && game.gameLogic.jobType != 1) {
                        drawAligned(background, 33, x, y, 30, 36, frameTable[index + 8][1]);
                    } else {
                        drawAligned(background, 33, x, y, 30, 36, frameTable[index + 4][1]);
                    }
                    if (index == 1) {
                        if (game.gameLogic.jobType == 0) {
                            drawAligned(headFrames[5], 4, x - 14, y - 34, 29, 49, 1);
                        } else if (game.gameLogic.jobType == 1) {
                            drawAligned(headFrames[7], 4, x - 14, y - 39, 38, 35, 1);
                        } else {
                            drawAligned(headFrames[8], 4, x - 20, y - 32, 42, 30, 0);
                        }
                    } else if (index == 2) {
                        if (game.gameLogic.jobType == 0) {
                            drawAligned(headFrames[5], 4, x - 21, y - 32, 29, 49, 1);
                        } else if (game.gameLogic.jobType == 1) {
                            drawAligned(headFrames[7], 4, x - 13, y - 37, 38, 35, 0);
                        }
                    } else if (index == 3) {
                        if (game.gameLogic.jobType == 0) {
                            drawAligned(headFrames[5], 4, x - 9, y - 39, 29, 49, 2);
                        } else if (game.gameLogic.jobType == 1) {
                            drawAligned(headFrames[7], 4, x - 21, y - 35, 38, 35, 2);
                        } else {
                            drawAligned(headFrames[8], 4, x - 23, y - 30, 42, 30, 2);
                        }
                    }
                }
                // Index 0 gets two translucent copies 10 and 20 pixels lower.
                if (index == 0) {
                    game.painter.setAlpha(120);
                    drawAligned(background, 33, x, y + 10, 30, 36, index + 28);
                    drawAligned(background, 33, x, y + 20, 30, 36, index + 28);
                    game.painter.setAlpha(255);
                }
                break;
            case 6:
                // A sub of 0 or less draws the plain body. Otherwise teleport frame sub-1 is drawn
                // from frameImages[0].
                if (sub <= 0) {
                    drawAligned(background, 33, x, y, 30, 36, index + 32);
                    break;
                }
                drawAligned(frameImages[0], 4, x - 16, y - 63, 26, 81, sub - 1);
                break;
            default:
                break;
        }
        // Tier 1-5 selects effectImages[tier+3], with width and height read from column tier-1 of
        // the two rows. Example: tier 2 draws image 5 at 24x35.
        if (game.gameLogic.tier != 0) {
            byte tier = game.gameLogic.tier;
            int posY = y;
            int posX = x;
            byte tierCopy = tier;
            UiRenderer self = this;
            byte[][] offsets = {{22, 24, 28, 26, 28}, {17, 35, 31, 24, 13}};
            self.drawAligned(self.effectImages[tierCopy + 3], 33, posX, posY + 2, offsets[0][tierCopy - 1], offsets[1][tierCopy - 1], self.game.gameLogic.tierFrame);
        }
        // Aura kind 1-3 selects effectImages[kind+9], drawn 31 pixels above the player, with
        // auraLevel as the frame.
        if (game.gameLogic.auraKind != 0) {
            byte auraKind = game.gameLogic.auraKind;
            byte auraLevel = game.gameLogic.auraLevel;
            int posY = y;
            int posX = x;
            byte levelCopy = auraLevel;
            byte kindCopy = auraKind;
            UiRenderer self = this;
            byte[][] offsets = {{12, 12}, {20, 10}, {12, 11}};
            self.drawAligned(self.effectImages[kindCopy + 9], 33, posX, posY - 31, offsets[kindCopy - 1][0], offsets[kindCopy - 1][1], levelCopy);
        }
        // Draws frame flashTimer and then counts it down. At 0 it draws frame 0 and then becomes
        // -1, which stops the flash.
        if (game.gameLogic.flashTimer >= 0) {
            int posY = y;
            int posX = x;
            UiRenderer self = this;
            self.drawAligned(self.effectImages[14], 3, posX, posY - 21, 21, 23, self.game.gameLogic.flashTimer);
            self.game.gameLogic.flashTimer--;
        }
        // effectTimer must be 1-6 and reads the frames table from the end. Example: 6 gives frame
        // 0 and 1 gives frame 2. When the timer hits 0 the image is released, so it must be
        // reloaded before it is used again.
        if (game.gameLogic.effectTimer > 0) {
            int posY = y;
            int posX = x;
            UiRenderer self = this;
            int[] frames = {2, 2, 2, 1, 1, 0, 0};
            self.drawAligned(self.effectImages[13], 33, posX, posY, 30, 40, frames[self.game.gameLogic.effectTimer]);
            self.game.gameLogic.effectTimer--;
            if (self.game.gameLogic.effectTimer == 0) {
                self.effectImages[13] = null;
            }
        }
        // The kind of monsters[0] picks the skill pattern drawn at the player. Kind 10 maps frames
        // 3-5 and 6 onward to sheet frames 0-2 and up.
        if (game.gameLogic.mapId == 23 || game.gameLogic.mapId == 29 || game.gameLogic.mapId == 37) {
            Monster[] monsters = game.gameLogic.monsters;
            UiRenderer self = this;
            byte frame = monsters[0].frame;
            if (monsters[0].kind == 10) {
                if (frame >= 3 && frame < 6) {
                    self.drawAligned(self.arrowImages[3], 33, self.game.gameLogic.playerX + self.drawX, self.game.gameLogic.playerY + self.count, 40, 30, frame - 3);
                    return;
                }
                if (frame >= 6) {
                    self.drawAligned(self.arrowImages[3], 33, self.game.gameLogic.playerX + self.drawX, self.game.gameLogic.playerY + self.count, 40, 30, frame - 6);
                    return;
                }
            } else if (monsters[0].kind == 11) {
                // Waves start one frame apart and drawSkillWave ignores frames above 2. Example:
                // at frame 6 the first wave shows frame 2, the side pair frame 1 and the centre
                // pair frame 0.
                if (frame > 3) {
                    self.drawSkillWave(0, 20, frame - 4);
                }
                if (frame > 4) {
                    self.drawSkillWave(15, 20, frame - 5);
                    self.drawSkillWave(-15, 20, frame - 5);
                }
                if (frame > 5) {
                    self.drawSkillWave(0, 0, frame - 6);
                    self.drawSkillWave(0, 10, frame - 6);
                }
                if (frame > 6) {
                    self.drawSkillWave(10, 20, frame - 7);
                    self.drawSkillWave(-10, 20, frame - 7);
                    self.drawSkillWave(0, 30, frame - 7);
                    return;
                }
            } else if (monsters[0].kind == 13) {
                // Three single effects start at frames 4, 6 and 8. Each lasts two frames, because
                // drawSkillEffectSingle drops frames above 1.
                if (frame > 3) {
                    self.drawSkillEffectSingle(frame - 4);
                }
                if (frame > 5) {
                    self.drawSkillEffectSingle(frame - 6);
                }
                if (frame > 7) {
                    self.drawSkillEffectSingle(frame - 8);
                }
            }
        }
    }

    /**
     * Only frames 0 and 1 are drawn, from the boss skill sheet at the player position.
     */
    private void drawSkillEffectSingle(int frame) {
        if (frame > 1) {
            return;
        }
        drawAligned(arrowImages[3], 33, game.gameLogic.playerX + drawX, game.gameLogic.playerY + count, 34, 84, frame);
    }

    /**
     * Draws body frame frameTable[index+kind][sub]. Only when sub is 1 does it add an overlay
     * effect, with offsets from row index+variant*4 and size from spots at jobType*2. Example:
     * jobType 1 gives 36x38. The effect is skipped for variant 2, and for kind 8 unless jobType is
     * 0. jobType must be 0-2 to stay inside spots.
     */
    private void drawJobPart(int kind, int index, int sub, int x, int y, byte[][] offsets, int variant) {
        drawAligned(background, 33, x, y, 30, 36, frameTable[index + kind][sub]);
        if (sub != 1) {
            return;
        }
        int[] spots = {33, 42, 36, 38, 22, 33};
        if (variant != 2 && (kind != 8 || game.gameLogic.jobType == 0)) {
            if (sub == 1) {
                drawJobEffect(offsets[index + (variant << 2)][0], offsets[index + (variant << 2)][1],
                        spots[game.gameLogic.jobType << 1], spots[(game.gameLogic.jobType << 1) + 1],
                        index + (variant << 2));
            }
            return;
        }
    }

    /**
     * Places the overlay relative to the player position, with the drawX/count offsets added.
     */
    private void drawJobEffect(int dx, int dy, int w, int h, int frame) {
        drawAligned(overlay, 4, game.gameLogic.playerX + dx + drawX, game.gameLogic.playerY + dy + count, w, h, frame);
    }

    /**
     * Only images that are still null are loaded, so repeated calls cost little. An IOException
     * silently skips the remaining loads and leaves those fields null. The halo for jobs 1 and 2
     * reuses the jobEffect naming at jobType+2.
     */
    public final void loadJobImages() {
        try {
            if (game.gameLogic.jobType == 0 && headFrames[5] == null) {
                loadImageSeries(headFrames, 5, 6, "sEffect0_", 5);
            } else if (game.gameLogic.jobType == 1 && headFrames[7] == null) {
                loadImageSeries(headFrames, 7, 8, "sEffect1_", 7);
            } else if (game.gameLogic.jobType == 2 && headFrames[8] == null) {
                loadImageSeries(headFrames, 8, 9, "sEffect2_", 8);
            }
            if (background == null) {
                background = Image.createImage(new StringBuffer().append("/image/job_").append(game.gameLogic.jobType).append(".png").toString());
            }
            if (overlay == null) {
                overlay = Image.createImage(new StringBuffer().append("/image/jobEffect_").append(game.gameLogic.jobType).append(".png").toString());
            }
            if (game.gameLogic.jobType != 0 && highlight == null) {
                highlight = Image.createImage(new StringBuffer().append("/image/jobEffect_").append(game.gameLogic.jobType + 2).append(".png").toString());
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Nulls slot 1 and loads the tel_ series starting at slot 0.
     */
    public final void reloadTeleport() {
        frameImages[1] = null;
        loadImageSeries(frameImages, 0, 1, "tel_", 0);
    }

    /**
     * The body sheet is kept on maps 0 and 38, or when keep is 1. The head, overlay and halo
     * images are always dropped, so loadJobImages must run again before job effects are drawn.
     */
    public final void releaseJobImages(int keep) {
        if (game.gameLogic.mapId != 0 && game.gameLogic.mapId != 38 && keep != 1) {
            background = null;
        }
        if (game.gameLogic.jobType == 0) {
            headFrames[5] = null;
        } else if (game.gameLogic.jobType == 1) {
            headFrames[7] = null;
        } else if (game.gameLogic.jobType == 2) {
            headFrames[8] = null;
        }
        overlay = null;
        highlight = null;
    }

    /**
     * Each id (0-30) indexes three parallel tables: sprite number, die frame A and die frame B.
     * Example: id 9 gives mon_7 with die frames 30 and 34.
     */
    public final void loadMonsterImages(byte[] ids) {
        byte[] monsterImage = {
            0, 1, 2, 3, 4, 5, 6, 0, 5, 7,
            4, 8, 9, 7, 15, 10, 11, 12, 20, 7,
            16, 12, 10, 19, 17, 18, 11, 0, 0, 0, 5
        };
        byte[] dieA = {
            28, 33, 28, 36, 28, 28, 28, 28, 28, 30,
            28, 33, 27, 30, 36, 39, 28, 29, 27, 30,
            33, 29, 39, 28, 28, 33, 28, 0, 0, 0, 28
        };
        byte[] dieB = {
            28, 28, 40, 39, 29, 38, 37, 28, 38, 34,
            29, 34, 45, 34, 38, 36, 28, 34, 45, 34,
            27, 34, 36, 40, 37, 34, 28, 0, 0, 0, 38
        };
        game.gameLogic.dieFrameA[0] = dieA[ids[0]];
        game.gameLogic.dieFrameA[1] = dieA[ids[1]];
        game.gameLogic.dieFrameB[0] = dieB[ids[0]];
        game.gameLogic.dieFrameB[1] = dieB[ids[1]];
        try {
            arrowImages[0] = Image.createImage(new StringBuffer().append("/image/mon_").append(monsterImage[ids[0]]).append(".png").toString());
            arrowImages[1] = Image.createImage(new StringBuffer().append("/image/mon_").append(monsterImage[ids[1]]).append(".png").toString());
        } catch (IOException ex) {
        }
        loadImageSeries(arrowImages, 2, 3, "monDie_", 0);
        // Pairs of ids share a monlong sheet: if the first id is in pair i, sheet i goes to slot
        // 0; if only the second id is, it goes to slot 1. Later matches overwrite earlier ones.
        // Example: ids {6, 18} load monlong1_ into slot 0 and monlong3_ into slot 1.
        byte[][] longPairs = {{4, 10}, {6, 24}, {11, 25}, {12, 18}, {15, 22}};
        for (int i = 0; i < 5; i++) {
            if (ids[0] != longPairs[i][0] && ids[0] != longPairs[i][1]) {
                if (ids[1] == longPairs[i][0] || ids[1] == longPairs[i][1]) {
                    loadImageSeries(arrows, 1, 2, new StringBuffer().append("monlong").append(i).append("_").toString(), 0);
                }
            } else {
                loadImageSeries(arrows, 0, 1, new StringBuffer().append("monlong").append(i).append("_").toString(), 0);
            }
        }
    }

    /**
     * Mode 0 loads the monster 13 sprite and its effect, with a skill sheet that depends on
     * whether the map is 23. Any other mode loads mon_14 and puts the sEffect2_ series into slot
     * 1. A failed image load skips the rest of that branch, die frame values included.
     */
    public final void loadBossImages(int mode) {
        if (mode == 0) {
            try {
                if (game.gameLogic.mapId == 23) {
                    arrowImages[3] = Image.createImage("/image/sEffect1_4.png");
                } else {
                    arrowImages[3] = Image.createImage("/image/sEffect2_2.png");
                }
                arrowImages[0] = Image.createImage("/image/mon_13.png");
                arrowImages[1] = Image.createImage("/image/mon13Effect_0.png");
                loadImageSeries(arrowImages, 2, 3, "monDie_", 0);
                game.gameLogic.dieFrameA[0] = 39;
                game.gameLogic.dieFrameB[0] = 42;
            } catch (IOException ex) {
            }
        } else {
            try {
                arrowImages[0] = Image.createImage("/image/mon_14.png");
                loadImageSeries(arrowImages, 1, 2, "sEffect2_", 5);
                loadImageSeries(arrowImages, 2, 3, "monDie_", 0);
                game.gameLogic.dieFrameA[0] = 60;
                game.gameLogic.dieFrameB[0] = 60;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Nulls every monster image slot, so the next fight must call a load method first.
     */
    public final void clearMonsterImages() {
        for (int i = 0; i < 4; i++) {
            arrowImages[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            arrows[i] = null;
        }
    }

    /**
     * Same two-frame limit as drawSkillEffectSingle, but anchored at monster 0's offsets instead
     * of the player.
     */
    private void drawSkillEffect(int dx, int dy, int frame) {
        if (frame > 1) {
            return;
        }
        drawAligned(arrowImages[3], 33, game.gameLogic.monsters[0].offsetX + dx + drawX, game.gameLogic.monsters[0].offsetY + dy + count, 34, 84, frame);
    }

    /**
     * mon.slot selects both the image and its size, and the frame is frames[group +
     * offset][frame].
     */
    private void drawMonsterPart(Monster mon, byte[] widths, byte[] heights, byte[][] frames, int offset) {
        drawAligned(arrowImages[mon.slot], 33, mon.offsetX + drawX, mon.offsetY + count, widths[mon.slot], heights[mon.slot], frames[mon.group + offset][mon.frame]);
    }

    /**
     * Frames 0-2 are drawn with y shifts of 3, -25 and -42, so each wave rises as it advances;
     * later frames draw nothing.
     */
    private void drawSkillWave(int dx, int dy, int frame) {
        if (frame > 2) {
            return;
        }
        int[] offsets = {3, -25, -42};
        drawAligned(arrowImages[1], 33, game.gameLogic.playerX + dx + drawX, game.gameLogic.playerY + dy + count + offsets[frame], 25, 47, frame);
    }

    /**
     * Draws a body frame from the job sheet at the player position, with the drawX/count offsets
     * added.
     */
    private void drawJobAura(int frame) {
        drawAligned(background, 33, game.gameLogic.playerX + drawX, game.gameLogic.playerY + count, 30, 36, frame);
    }
}
