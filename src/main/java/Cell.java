/**
 * Holds a search state and a solid flag; the constructor keeps none of its arguments.
 */
public final class Cell implements Constants {
   int searchState;
   boolean solid;

   Cell(int x, int y, int width, int height) {
   }
}
