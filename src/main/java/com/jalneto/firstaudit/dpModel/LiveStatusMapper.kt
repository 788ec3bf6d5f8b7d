package com.jalneto.firstaudit.dpModel

/*
List of live status entries
*/
class LiveStatusMapper : ArrayList<LiveStatusMapperItem>(){
    /**
     * These overrides only forward to ArrayList, so the list behaves exactly like a plain
     * ArrayList of entries.
     */
    override fun contains(element: LiveStatusMapperItem): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: LiveStatusMapperItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: LiveStatusMapperItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: LiveStatusMapperItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): LiveStatusMapperItem {
        return super.removeAt(index)
    }
}
