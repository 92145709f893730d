/*
 * Immutable pair whose two values are fixed at construction and returned exactly as given.
 */
package kd.hr.hies.common.dto;

/**
 * 二元组，如堆外缓存中一条数据的位置（起始偏移，字节长度）
 */
public class Pair<L, R> {

    private final L left;

    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
