/*
 * Shows a receipt print through DevicesManager, logging each call's name and return code in a
 * single TextView. It takes the printer name from devicesInfo, maps it to an id by position in
 * define.print_list and define.print_id, and creates that printer. It then opens the configured
 * port, prints three lines each followed by a newline, feeds three lines, cuts and closes. Device
 * events that arrive through onBackCallEvent are appended to the same log.
 */
package com.zaltator.plugins.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zaltator.plugins.DevicesManager;
import com.zaltator.plugins.OnBackCall;
import com.zaltator.plugins.define;

/**
 * Example of a host app's part: creates DevicesManager (its config names the printer and its
 * port), prints one receipt and shows what each call answered and any device event.
 */
public class ReceiptActivity extends Activity implements OnBackCall {
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = new TextView(this);
        setContentView(result);

        DevicesManager devices = new DevicesManager(this);
        String printer = devices.devicesInfo.optString("print");
        // The id stays device_not_set when the name matches no entry. The loop does not stop
        // early, so if a name occurs twice the later entry wins.
        int id = define.device_not_set;
        for (int i = 0; i < define.print_list.length; i++) {
            if (define.print_list[i].equals(printer)) {
                id = define.print_id[i];
            }
        }
        show("打印机: " + printer, devices.CreatePrint(id));
        show("打开 " + devices.devicesInfo.optString("dev_print"),
                devices.print_open(devices.devicesInfo.optString("dev_print") + ",9600,N,1,8"));
        for (String line : new String[]{"示例药房 销售小票", "阿莫西林胶囊 x2   25.00元", "合计: 25.00元"}) {
            // print_change turns the line into bytes, which are passed on with their own length.
            byte[] text = devices.print_change(line);
            show("打印 " + line, devices.print_out_ch(text, text.length));
            devices.print_newline(1);
        }
        show("走纸 3 行", devices.print_stepline(3));
        show("切纸", devices.print_cut(1));
        devices.print_close();
    }

    private void show(String call, int ret) {
        result.append(String.format("%s -> %d\n", call, ret));
    }

    @Override
    public void onBackCallEvent(int status, String msg) {
        // %08X pads the status to eight uppercase hex digits.
        result.append(String.format("设备事件 0x%08X: %s\n", status, msg));
    }
}
