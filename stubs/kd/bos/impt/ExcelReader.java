// Stand-in for the host platform: reads the first sheet of an Excel workbook row by row, through Apache POI.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Each row of the workbook's first sheet that has cells is handed to the handler in order, with its
 * 0-based row number; a cell holds its text (the string, the number as written, a date as
 * yyyy-MM-dd, a flag as TRUE or FALSE; a formula cell its last result).
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        Workbook workbook;
        try {
            workbook = WorkbookFactory.create(in);
        } catch (IOException | UnsupportedFileFormatException e) {
            throw new IllegalArgumentException("The file is not an Excel workbook.", e);
        }
        try (Workbook book = workbook) {
            if (book.getNumberOfSheets() == 0) {
                throw new IllegalArgumentException("The workbook has no sheet.");
            }
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                SheetHandler.ParsedRow parsed = new SheetHandler.ParsedRow(row.getRowNum());
                for (Cell cell : row) {
                    String value = text(cell);
                    if (value != null) {
                        parsed.put(cell.getColumnIndex(), value);
                    }
                }
                handler.handleRow(parsed);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("The workbook cannot be read.", e);
        }
    }

    private static String text(Cell cell) {
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue())
                        : NumberToTextConverter.toText(cell.getNumericCellValue());
            case BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            default:
                return null;
        }
    }
}
