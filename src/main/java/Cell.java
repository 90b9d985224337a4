/**
 * Holds a level and an enabled flag; the constructor keeps none of its arguments.
 */
public final class Cell implements Constants {
   int level;
   boolean enabled;

   Cell(int x, int y, int width, int height) {
   }
}
