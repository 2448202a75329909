package cn.valmevex.mydoctor.utils;

/**
 * 
 * <p/>
 * 计算GridView的列数和适应的列间距的类
 */
public class GridViewUtils {

    // 计算列宽和列的个数
    public static ColumnInfo calculateColumnWidthAndCountInRow(int width, int columnWidth, int columnPadding) {
        ColumnInfo cInfo = new ColumnInfo();
        int column = columnWidth + columnPadding;
        // Example: width 1000, column 180 and padding 20 divide evenly into 5 columns with padding
        // 20.
        if (width % column == 0) {
            int countInRow = width / column;
            cInfo.padding = columnPadding; // 水平间距
            cInfo.countInRow = countInRow; // 列数
        } else {
            int columnCountTemp = width / column;// 计算列数
            int spaceTemp = column - width % column;// 计算列间距缺陷
            // At least one whole column is needed here, since columnCountTemp is a divisor.
            // Example: width 1080 gives 5 columns, remainder 80 and space 120, so paddingTemp is
            // (int)(20 - 25.5) = -5. The next step spreads 80/5 = 16 onto the original padding 20,
            // giving padding 36.
            int paddingTemp = (int) (columnPadding - (0.5F + (1 + spaceTemp / columnCountTemp)));
            if (paddingTemp < 20) {
                paddingTemp = (int) (0.5F + (columnPadding + (width - column * columnCountTemp) / columnCountTemp));// 平分剩余宽度
                cInfo.countInRow = columnCountTemp;// 列数
            } else {
                cInfo.countInRow = columnCountTemp + 1;// 列数
            }
            cInfo.padding = paddingTemp;// 调整间距
        }
        return cInfo;
    }

    public static class ColumnInfo {
        public int padding = 0;
        public int countInRow = 0;
    }
}
