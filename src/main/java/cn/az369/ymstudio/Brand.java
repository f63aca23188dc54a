/*
 * Holds fixed branding values used across the app: display name, host, user-agent suffix, hint
 * text, notebook label, ARGB colours, and three titled outline templates whose bodies are prompts
 * separated by blank lines.
 */
package cn.az369.ymstudio;

final class Brand {
    static final String NAME = "示例工作室", HOST = "studio.example", UA = "YMStudio/1.0.0 Android", HINT = "例如 春日茶园导览";
    static final String BOOK = "策划本";
    static final boolean STUDIO = true;
    static final int INK = 0xff103e33, ACCENT = 0xff16684c, PAPER = 0xfff8f7f0, PALE = 0xffdfeee4;
    static final String[][] TEMPLATES = {{"展品导览","展品名和位置\n\n可查证的来源\n\n观众最想知道的一个细节\n\n现场观看提示与下一站\n\n授权和核稿负责人\n"},{"特产推介","产品名、产地与时令\n\n适合谁，在什么场景使用\n\n有哪些实物图和可核验的特点\n\n规格、供应范围和交付方式\n\n希望顾客如何咨询\n"},{"活动预热","活动名称和受众\n\n时间、地点、名额与费用\n\n参与者能带走什么\n\n报名截止时间与报名方式\n\n现场分工和备用安排\n"}};
}
