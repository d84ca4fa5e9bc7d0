/*
 * Groups camera sizes by aspect ratio. add files each Size2 under the first stored AspectRatio
 * whose matches accepts it, or else under a new key built from that size. Each group is a TreeSet
 * kept in order by Size2.compareTo, that is by pixel area. getRatios and getSizes return the map's
 * own key set and sets, so callers read and change the live groups.
 */
package com.tencent.abcmouse.bobblehead.camera;

import androidx.collection.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Size2 实现Comparable接口，SortedSet会自动排序元素
 */
class SizeMap {

    /**
     * Holds one sorted set per ratio; a set is only created by add with a size already in it, and
     * remove drops a ratio together with its set.
     */
    private final ArrayMap<AspectRatio, SortedSet<Size2>> sizesByRatio = new ArrayMap<>();

    /**
     * 添加尺寸
     *
     * @param size 要添加的尺寸的宽高
     * @return 表示尺寸是否添加成功。(已经存在集合中或者添加不成功都会返回false)
     */
    public boolean add(Size2 size) {
        // 通过比对像素尺寸生成的宽高比列表获取已经存在的对应图片比例的尺寸列表。
        for (AspectRatio ratio : sizesByRatio.keySet()) {
            if (ratio.matches(size)) {
                final SortedSet<Size2> sizes = sizesByRatio.get(ratio);
                // TreeSet.contains compares with compareTo, so a stored size of the same pixel
                // area counts as present: adding 1920 x 1080 twice returns false the second time.
                if (sizes.contains(size)) {
                    // 已经存在集合中，无法再进行添加
                    return false;
                } else {
                    // 将尺寸添加到该宽高比的集合中
                    sizes.add(size);
                    return true;
                }
            }
        }

        // 之前的宽高比列表中没有找到对应宽高比，添加新的尺寸图片宽高比到集合中，并且添加相应的尺寸
        //比如 预览尺寸的比例是4:3  而尺寸列表中全都是16:9
        //当前集合是[[16:9]:{1280 x 720, 1920 x 1080 }]， 再添加进去一个尺寸图片比例(4:3)和尺寸[4:3]:{1440 x 1080}
        //则整个map的数据是 [[16:9]:{1280 x 720, 1920 x 1080 }; [4:3]:{1440 x 1080 }; ]
        final SortedSet<Size2> sizes = new TreeSet<>();
        sizes.add(size);
        // AspectRatio.of实例化出一个对应宽高比的数据类型
        sizesByRatio.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizes);
        return true;
    }

    public void remove(AspectRatio ratio) {
        sizesByRatio.remove(ratio);
    }

    Set<AspectRatio> getRatios() {
        return sizesByRatio.keySet();
    }

    SortedSet<Size2> getSizes(AspectRatio ratio) {
        return sizesByRatio.get(ratio);
    }

    void clear() {
        sizesByRatio.clear();
    }

    boolean isEmpty() {
        return sizesByRatio.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("");
        Set<AspectRatio> ratios = getRatios();
        for (AspectRatio ratio : ratios) {
            SortedSet<Size2> sizes = getSizes(ratio);
            builder.append("[").append(ratio.toString()).append("]:{");
            for (Size2 size : sizes) {
                builder.append(size.toString()).append(", ");
            }
            builder.append("}; ");
        }
        return builder.toString();
    }

}
