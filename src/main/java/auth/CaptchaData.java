package auth;

/**
 * 验证码数据: 后端生成的图片 + 滑块配置
 */
public final class CaptchaData {
    /**
     * Returned by generate and passed back to verify to identify this challenge.
     */
    public String captchaId;
    public String backgroundImage;   // 背景图
    public String sliderImage;       // 滑块图
    public int sliderY;              // 滑块 Y 坐标
    public int bgWidth;
    public int bgHeight;
}
