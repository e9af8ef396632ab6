/*
 * Holds the image arrays and small byte tables for the game's drawing code, plus a link back to
 * the owning GameScreen. The constructor allocates every image array at a fixed length with all
 * slots empty and sets the counters. releaseImages later empties the slots again and also clears
 * font images held in the player data it reaches through that same GameScreen. The parent must
 * therefore be set before any release.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer{

    /**
     * Every array starts full of nulls, so images must be loaded into these slots before anything
     * draws them. Create, Hint and Check start null and are loaded separately.
     */
    public UiRenderer(GameScreen parent) {
        Sprite = new Image[20];
        List_Name = new Image[15];

        Create_Image = null;
        Hint_Image = null;
        Check_Image = null;
        imgBlock = new Image[60];
        imgButton = new Image[6];
        imgBmch = new Image[21];
        imgSkill = new Image[9];
        g_DiZuo = new Image[4];
        imgGF = new Image[2];

        imgBaoShi = new Image[17];
        imgMagic = new Image[28];
        imgTimeD = new Image[21];
        imgMB = new Image[1];

        means = 0;
        F = 0;
        G = 5;
        game = parent;
    }

    /**
     * The loop bounds 21, 9 and 17 equal the lengths of imgBmch, imgSkill and imgBaoShi set in the
     * constructor. If one of those lengths changes, the matching bound here must change with it.
     */
    public final void releaseImages() {
        clearMap();
        Create_Image = null;
        Hint_Image = null;
        Check_Image = null;
        for (int i = 0; i < 21; i++)
            imgBmch[i] = null;

        for (int i = 0; i < 9; i++)
            imgSkill[i] = null;
        clearMonsterImages();
        for (int i = 0; i < 17; i++)
            imgBaoShi[i] = null;
        // This follows game.gameLogic back to game.playerData, so both links must be non-null.
        // fontHeight needs at least 15 entries, or the loop throws ArrayIndexOutOfBoundsException.
        GameState gamelogic = game.gameLogic;
        for (int j = 0; j < 15; j++)
            gamelogic.game.playerData.fontHeight[j] = null;
        gamelogic.game.playerData.font = null;
    }

    public GameScreen game;
    public Image Sprite[];
    private Image List_Name[];
    private Graphics g;
    private int means;
    private int F;
    private int G;
    private Image imgBlock[];
    private Image imgButton[];
    /**
     * Rows have different lengths: the first four have four entries and the other eight have
     * three. Any index into a row must stay within that row's own length.
     */
    private byte Ds[][] = {
        {
            1, 0, 2, 0
        }, {
            4, 3, 5, 3
        }, {
            7, 6, 8, 6
        }, {
            10, 9, 11, 9
        }, {
            12, 13, 13
        }, {
            14, 15, 15
        }, {
            16, 17, 17
        }, {
            18, 19, 19
        }, {
            20, 21, 21
        }, {
            22, 23, 23
        }, {
            24, 25, 25
        }, {
            26, 27, 27
        }
    };
    /**
     * js, qs and js2 each hold eight rows of exactly two signed values, so a row index must stay
     * within 0 to 7.
     */
    private byte js[][] = {
        {
            6, -50
        }, {
            -15, -41
        }, {
            -22, -35
        }, {
            -7, -44
        }, {

			-17, -47
        }, {
            -9, -44
        }, {
            -16, -48
        }, {
            -7, -43
        }
    };
    private byte qs[][] = {
        {
            -17, -33
        }, {
            -18, -29
        }, {
            -16, -33
        }, {
            -19, -28
        }, {
            -13, -43
        }, {
            -11, -44
        }, {
            -14, -41
        }, {
            -10, -42
        }
    };
    private byte js2[][] = {
        {
            1, -45
        }, {
            -11, -37
        }, {
            -13, -36
        }, {
            0, -37
        }, {
            1, -35
        }, {
            -15, -30
        }, {
            -14, -32
        }, {
            -2, -30
        }
    };
    public Image imgBmch[];
    public Image imgSkill[];
    private int frame;
    private Image g_DiZuo[];
    private Image imgGF[];
    /**
     * Twelve rows of six entries each, with every value between 0 and 11.
     */
    private byte qz[][] = {
        {
            0, 1, 0, 1, 0, 1
        }, {
            2, 3, 2, 3, 2, 3
        }, {
            4, 5, 4, 5, 4, 5
        }, {
            6, 7, 6, 7, 6, 7
        }, {
            8, 8, 0, 0, 8, 8
        }, {
            9, 9, 2, 2, 9, 9
        }, {
            10, 10, 4, 4, 10, 10
        }, {
            11, 11, 6, 6, 11, 11
        }, {
            1, 1, 0, 0, 8, 8
        }, {
            3, 3, 2, 2, 9, 9
        }, {
            5, 5, 4, 4, 10, 10
        }, {
            7, 7, 6, 6, 11, 11
        }
    };
    public Image imgBaoShi[];
    private int F3;
    public Image imgMagic[];
    public Image imgTimeD[];
    private int F2;
    public Image imgMB[];
    public int means2;
    public int means3;
    private Image Create_Image;
    private Image Hint_Image;
    private Image Check_Image;
}
