/** Marker interface of the game canvas. */
interface Drawable {
}
