/*
 * Draws a rounded box centred on a point that grows through up to four timed stages from
 * BOX_STAGES, each row giving a percentage of the requested size and a duration in milliseconds.
 * restart must run before draw to set the first deadline; each draw then interpolates toward the
 * current stage's target and moves to the next stage once the deadline passes.
 */
import javax.microedition.lcdui.Graphics;

//----
public final class AnimatedBox
  implements Constants
{
  private int outerColor;
  private int innerColor;
  private int stage;
  private long stageEnd;
  private int fromWidth;
  private int fromHeight;
  boolean finished;
  int cornerRadius;

  //----
  AnimatedBox() {}

  //----
  AnimatedBox( int i_cornerRadius,
               int i_outerColor,
               int i_innerColor )
  {
    cornerRadius = i_cornerRadius;
    outerColor = i_outerColor;
    innerColor = i_innerColor;
  }

  //----
  final void restart()
  {
    stage = 0;
    fromWidth = 0;
    fromHeight = 0;
    stageEnd = System.currentTimeMillis()
      + BOX_STAGES[stage][1];
    finished = false;
  }

  //----
  final void draw( Graphics g, int x, int y, int width, int height )
  {
    // Once stage passes 3 this block is skipped, so later calls draw the box at the full width and
    // height passed in, without percentage scaling.
    if ( stage <= 3 ) {
      width = width * BOX_STAGES[stage][0] / 100;
      height = height * BOX_STAGES[stage][0] / 100;
      if ( stageEnd > System.currentTimeMillis() ) {
        // Milliseconds elapsed in the stage; e.g. from 0 toward a target of 80 over a 200 ms
        // stage, 50 ms in gives 0 + 50 * 80 / 200 = 20.
        int totalProgress = BOX_STAGES[stage][1]
          - (int)( stageEnd - System.currentTimeMillis() );
        width = Math.max( 0, fromWidth
          + totalProgress * ( width - fromWidth )
                                  / BOX_STAGES[stage][1] );
        height = Math.max( 0, fromHeight
          + totalProgress * ( height - fromHeight )
                                   / BOX_STAGES[stage][1] );
      }
      else {
        // The next stage starts from this stage's scaled size.
        fromWidth = width;
        fromHeight = height;
        stage ++;
        if ( stage <= 3 ) {
          stageEnd = System.currentTimeMillis()
            + BOX_STAGES[stage][1];
        }
        else {
          finished = true; //終わったら同じ表示を続ける
        }
      }
    }

    g.setColor( outerColor );
    // Shifting half the size off x and y centres the box on the given point.
    g.fillRoundRect( x - ( width >> 1 ),
                     y - ( height >> 1 ),
                     width,
                     height,
                     cornerRadius,
                     cornerRadius );
    g.setColor( innerColor );
    // Inset by one pixel on each side and two smaller, leaving a one-pixel rim of outerColor
    // around the inner fill.
    g.fillRoundRect( x - ( width >> 1 ) + 1,
                     y - ( height >> 1 ) + 1,
                     width - 2,
                     height - 2,
                     cornerRadius,
                     cornerRadius );
  }
}
