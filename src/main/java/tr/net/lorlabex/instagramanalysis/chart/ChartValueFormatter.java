package tr.net.lorlabex.instagramanalysis.chart;

import com.github.mikephil.charting.d.f;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.i.g;

public class ChartValueFormatter implements f {

    @Override
    public String a(float value, Entry entry, int dataSetIndex, g viewPortHandler) {
        return "" + (int) value;
    }
}
