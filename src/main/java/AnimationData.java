/**
 * Type, style, index and colour of one fitted creature part, with its per-facing offset tables.
 */
public final class AnimationData {
   int partType;
   int partStyle;
   int partIndex;
   int partColor;
   byte[] straightOffsets;
   byte[] diagonalOffsets;
   byte[] mirrorStraightOffsets;
   byte[] mirrorDiagonalOffsets;
   byte[] centreStraightOffsets;
   byte[] centreDiagonalOffsets;

   AnimationData() {
   }

   AnimationData(int partType, int partStyle, int partIndex, int mirrorIndex) {
      this.partType = partType;
      this.partStyle = partStyle;
      this.partColor = partIndex;
      // A part index of -1 marks that no index has been set yet.
      this.partIndex = -1;
      // Every table starts from the same buildPlacementData call and is filled in later.
      this.straightOffsets = GameCanvas2.buildPlacementData(0, 0, 0);
      this.diagonalOffsets = GameCanvas2.buildPlacementData(0, 0, 0);
      this.mirrorStraightOffsets = GameCanvas2.buildPlacementData(0, 0, 0);
      this.mirrorDiagonalOffsets = GameCanvas2.buildPlacementData(0, 0, 0);
      this.centreStraightOffsets = GameCanvas2.buildPlacementData(0, 0, 0);
      this.centreDiagonalOffsets = GameCanvas2.buildPlacementData(0, 0, 0);
   }
}
