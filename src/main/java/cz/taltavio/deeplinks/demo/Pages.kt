/*
 * Holds a fixed list of five demo content pages and looks one up by its number.
 */
package cz.taltavio.deeplinks.demo

object Pages {
    /**
     * Numbers run 1 to 5 with no gaps or duplicates, and list order matches number order.
     */
    val ALL: List<DemoPage> = listOf(
        DemoPage(1, "Winter Jackets", "#2563EB", "🧥", "Warm, waterproof jackets for the coldest days — up to 30 % off this week."),
        DemoPage(2, "Running Shoes", "#16A34A", "👟", "Lightweight running shoes with extra cushioning for long distances."),
        DemoPage(3, "Coffee Machines", "#9333EA", "☕", "Espresso machines and grinders for a café-quality cup at home."),
        DemoPage(4, "Headphones", "#EA580C", "🎧", "Wireless noise-cancelling headphones with a 40-hour battery."),
        DemoPage(5, "Garden Tools", "#DC2626", "🌱", "Everything you need to get your garden ready for spring."),
    )

    /**
     * Scans the list in order and returns the first match, so byNumber(6) or byNumber(0) gives
     * null.
     */
    fun byNumber(n: Int): DemoPage? = ALL.firstOrNull { it.n == n }
}
