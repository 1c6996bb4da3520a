package ro.renrerex.fmmobile;

/**
 * Receives the positions a PositionProvider hands on.
 */
public interface PositionListener {

    void onPositionUpdate(Position position);

}
