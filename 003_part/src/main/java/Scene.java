/**
 * What the controller draws each frame: both MenuScreen and BoardGame. Their other roles are called
 * by their own names.
 */
public interface Scene {
    void render(ImageRenderer g);
}
