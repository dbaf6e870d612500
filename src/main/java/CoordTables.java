public interface CoordTables {
   byte[][] pathCoords = new byte[][]{{58, 78, 90, 91, 81, 64, 93 - 50, 76 - 50, 68 - 50, 73 - 50, 89 - 50}, {9, 17, 25 + 9, 45 + 9, 62 + 9, 72 + 9, 71 + 9, 59 + 9, 39 + 9, 19 + 9, 4 + 9}};
   int[][] slotCoords = new int[][]{{64, 32, 32, 96, 96, 64}, {70, 78 + 9, 96 + 9, 78 + 9, 96 + 9, 113 + 9}, {70, 60, 60, 60, 60, 60}};
   boolean initialized = true;

   static boolean initialize() {
      byte[] values = new byte[]{88, 64, 50, 43, 34, 23, 8};
      return true;
   }
}
