import java.io.IOException;

import javax.microedition.lcdui.Image;

/** The game's images: menu pictures loaded once, tile sets built for each level. */
class Sprites {
    static Image[] largeTiles;  // 64 tiles of 28x28, for the game view
    static Image[] smallTiles;  // 64 tiles of 6x6, for the map view
    static Image logo, cornerImage;
    static Image hiScoreFrame, storyFrame, selectFrame;
    /** The highlight picture of the current menu screen. */
    static Image image;

    static void init() {
        try {
            logo = Image.createImage("/data/logo.png");
            cornerImage = Image.createImage("/data/corner.png");
            hiScoreFrame = Image.createImage("/data/mainF.png");
            storyFrame = Image.createImage("/data/statusF.png");
            selectFrame = Image.createImage("/data/pracF.png");
        } catch (IOException ex) {
        }
    }

    /** Cuts the sheet into 64 square tiles, tinting earth, brick and curved walls with the level's colour. */
    private static Image[] cut(String name, int size) {
        Image sheet;
        try {
            sheet = Image.createImage(name);
        } catch (IOException ex) {
            return null;
        }
        Image[] tiles = new Image[64];
        int[] rgb = new int[size * size];
        for (int i = 0; i < 64; i++) {
            sheet.getRGB(rgb, 0, size, i * size, 0, size, size);
            if (i == TileMap.BRICK || i == TileMap.EARTH || i == TileMap.CURVE) {
                for (int p = 0; p < rgb.length; p++) {
                    rgb[p] = 0xFF000000 | ((rgb[p] & 0xFCFCFC) >> 2) * 3 + ((GameState.colourMask & 0xFCFCFC) >> 2);
                }
            }
            tiles[i] = Image.createRGBImage(rgb, size, size, false);
        }
        return tiles;
    }

    static void loadResources() {
        largeTiles = cut("/data/tiles28.png", 28);
        smallTiles = cut("/data/tiles6.png", 6);
    }

    static void releaseResources() {
        largeTiles = null;
        smallTiles = null;
    }
}
