/**
 * Frame origin, index and raw byte blocks for one animation frame.
 */
public final class AnimationData {
   int originX;
   int originY;
   int frameWidth;
   int frameIndex;
   byte[] headerBytes;
   byte[] pixelBytes;
   byte[] paletteBytes;
   byte[] maskBytes;
   byte[] rleBytes;
   byte[] tailBytes;

   AnimationData() {
   }

   AnimationData(int originX, int originY, int frameIndex, int variant) {
      this.originX = originX;
      this.originY = originY;
      this.frameIndex = frameIndex;
      // A frame width of -1 marks that no width has been set yet.
      this.frameWidth = -1;
      // Every block starts from the same newBytes call and is filled in later.
      this.headerBytes = GameCanvas2.buildPlacementData(0, 0, 0);
      this.pixelBytes = GameCanvas2.buildPlacementData(0, 0, 0);
      this.paletteBytes = GameCanvas2.buildPlacementData(0, 0, 0);
      this.maskBytes = GameCanvas2.buildPlacementData(0, 0, 0);
      this.rleBytes = GameCanvas2.buildPlacementData(0, 0, 0);
      this.tailBytes = GameCanvas2.buildPlacementData(0, 0, 0);
   }
}
