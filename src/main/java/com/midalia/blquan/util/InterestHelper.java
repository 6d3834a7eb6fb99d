/*
 * Builds the interest list from the interest_array string resource. Each name is paired by
 * position with a drawable and with an id looked up by name through GetIdHelper. resOfId maps a
 * 1-based id onto the same drawable list.
 */
package com.midalia.blquan.util;

import android.content.Context;

import com.midalia.blquan.R;

import java.io.Serializable;
import java.util.LinkedList;

public class InterestHelper {

    public static class Interest implements Serializable {
        private static final long serialVersionUID = -4701292552289219371L;
        public int res;
        public String name;
        public String id;
    }

    /**
     * Holds 19 drawables, and their order matters because get and resOfId index it by position.
     * xingqu01 sits at index 17, after xingqu18.
     */
    private LinkedList<Integer> ress = new LinkedList<Integer>();

    public InterestHelper() {
        ress.add(R.drawable.xingqu02);
        ress.add(R.drawable.xingqu03);
        ress.add(R.drawable.xingqu04);
        ress.add(R.drawable.xingqu05);
        ress.add(R.drawable.xingqu06);
        ress.add(R.drawable.xingqu07);
        ress.add(R.drawable.xingqu08);
        ress.add(R.drawable.xingqu09);
        ress.add(R.drawable.xingqu10);
        ress.add(R.drawable.xingqu11);
        ress.add(R.drawable.xingqu12);
        ress.add(R.drawable.xingqu13);
        ress.add(R.drawable.xingqu14);
        ress.add(R.drawable.xingqu15);
        ress.add(R.drawable.xingqu16);
        ress.add(R.drawable.xingqu17);
        ress.add(R.drawable.xingqu18);
        ress.add(R.drawable.xingqu01);
        ress.add(R.drawable.xingqu19);
    }

    // 根据资源中的兴趣数组生成集合
    public LinkedList<Interest> get(Context context) {
        LinkedList<Interest> interests = new LinkedList<Interest>();
        String[] array = context.getResources().getStringArray(R.array.interest_array);
        for (int i = 0; i < array.length; i++) {
            Interest interest = new Interest();
            // Gives "" when GetIdHelper has no id stored for this name.
            interest.id = GetIdHelper.getInterestId(array[i]);
            // Pairs by index, so an array longer than 19 entries throws IndexOutOfBoundsException.
            interest.res = ress.get(i);
            interest.name = array[i];
            interests.add(interest);
        }
        return interests;
    }

    public int resOfId(int id) {
        int res = 0;
        // Ids 1 to 19 map to indexes 0 to 18. For example, id 18 gives xingqu01 and id 19 gives
        // xingqu19. Any other id returns 0.
        if (id > 0 && id < ress.size() + 1) {
            res = ress.get(id - 1);
        }
        return res;
    }

}
