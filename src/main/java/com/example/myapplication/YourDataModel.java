package com.example.myapplication;

/**
 * One queued scan; barcode keeps any underscore suffix and timestamp uses yyyy-MM-dd HH:mm:ss.
 */
public class YourDataModel {
    public YourDataModel(String Barcode, String Shift, String CheckPeriod, String DateTime) {
        barcode = Barcode;  // تخزين الباركود
        shift = Shift;  // تخزين الشيفت المختار
        checkPeriod = CheckPeriod;  // تخزين الفترة المختارة
        timestamp = DateTime;  // تخزين التاريخ والوقت
    }

    public String barcode;  // الباركود المخزن
    public String shift;  // الشيفت المخزن
    public String checkPeriod;  // الفترة المختارة (الأولى، الثانية، الثالثة)
    public String timestamp;  // التاريخ والوقت

}
