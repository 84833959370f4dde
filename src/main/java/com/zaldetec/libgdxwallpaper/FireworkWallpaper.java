/*
 * Runs a firework live wallpaper on libGDX. A main-thread Handler timer spawns waves of random
 * burst points. Each launch puts a rocket image and an explosion flash on the Stage and queues a
 * LaunchParams. render drains that queue on the GL thread into pooled particle effects, whose
 * start is posted back to the Handler with the rocket's flight time as delay. Shared state is
 * pendingLaunches, activeFireworks and the running, paused and visible flags; render and
 * spawnFireworks lock on this instance. A background from a preference or the wallpaper directory
 * sits at the back of the Stage, and render, pause and resume do nothing until create has built
 * the Stage.
 */
package com.zaldetec.libgdxwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.visible;

/**
 * Acts both as the libGDX application (create, render, pause, resume) and as a preference
 * listener; the listener is registered in the constructor and unregistered in dispose.
 */
public class FireworkWallpaper extends ApplicationAdapter
        implements ApplicationListener,LifecycleListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Main-Looper handler created by startTimer; it runs tickRunnable, the per-rocket launch
     * runnables and the delayed particle activations, but pause removes only tickRunnable from it.
     */
    Handler handler;
    Runnable tickRunnable;

    /**
     * running stops startTimer from scheduling twice and gates spawnFireworks; paused makes
     * launchFirework return early and makes the next flushPendingLaunches drop the queue.
     */
    private boolean running,paused;
    private float secondsPerRocket;//烟花频率
    /**
     * Seconds over which one wave's launch delays are spread; divided by secondsPerRocket it also
     * sets how many rockets a wave has.
     */
    private float waveDuration;
    private float riseSpeed;//烟花上升速度
    private float intervalScale ;//烟花间隔系数

    /**
     * Rocket textures, at most six; launchFirework launches nothing while the list is empty.
     */
    private ArrayList<Texture> bundleTextures;
    private Image backgroundImage;
    private Texture backgroundTexture;
    private String backgroundPath;
    private boolean backgroundAbsolute;
    /**
     * Explosion flash texture; null when the wallpaper directory has no kaboom.png, which stops
     * all launches.
     */
    Texture kaboomTexture;
    /**
     * Effects drawn by render, each stepping through states 0 to 2; disposed and cleared whenever
     * the wallpaper is hidden.
     */
    final List<ActiveFirework> activeFireworks;
    /**
     * Filled by launchFirework and emptied by flushPendingLaunches during render.
     */
    final List<LaunchParams> pendingLaunches;
    /**
     * Built lazily on the first flush from particleEffect, with initial capacity and maximum both
     * 5.
     */
    private ParticleEffectPool effectPool;
    private Stage stage;
    /**
     * Template effect, reloaded from the chosen .p file before each obtain from effectPool.
     */
    ParticleEffect particleEffect;
    private boolean fullScreenLayout = false;
    /**
     * Only its backgroundOnly flag is read here: when set, no waves are spawned and render draws
     * just the background.
     */
    FireworkLiveWallpaper.ScreenState screenState;
    private FireworkListener listener;
    /**
     * False while hidden; render then disposes active effects and skips both the Stage and the
     * launch queue.
     */
    private boolean visible;
    Context context;
    /**
     * Directory holding the wallpaper's images and .p files; null or empty selects the built-in
     * assets under particle/ and background/.
     */
    String wallpaperDir;

    /**
     * Registers for preference changes immediately, before create has run; dispose undoes the
     * registration.
     */
    public FireworkWallpaper(Context context,String wallpaperDir) {
        this.visible = true;
        this.effectPool = null;
        this.activeFireworks = new ArrayList<>();
        this.pendingLaunches = new ArrayList<>();
        this.context = context;
        this.wallpaperDir = wallpaperDir;
        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Both images start off-screen, and the flash starts hidden, so nothing shows before their
     * actions run. The particle burst is not built here but queued in pendingLaunches for the
     * render thread.
     */
    static void launchFirework(final FireworkWallpaper wallpaper, final int[] position) {
        if(wallpaper.paused)
            return;
        if(wallpaper.kaboomTexture == null || wallpaper.bundleTextures.isEmpty())
            return;
        // (int)(random*5+1) is 1 to 5, capped at the last index; with all six textures loaded
        // index 0 is never picked, and with a single texture index 0 is the only choice.
        int index = Math.min(wallpaper.bundleTextures.size() - 1, (int) (Math.random() * 5 + 1));
        Texture bundleTexture = wallpaper.bundleTextures.get(index);
        Image bundleImage = new Image(bundleTexture);
        bundleImage.setPosition(Gdx.graphics.getWidth(),-1000);

        Image kaboomImage = new Image(wallpaper.kaboomTexture);
        kaboomImage.setPosition(-1000, -1000);
        kaboomImage.addAction(visible(false));

        wallpaper.stage.addActor(bundleImage);
        wallpaper.stage.addActor(kaboomImage);

        bundleImage.setSize(17,90);
        bundleImage.toFront();

        // 800×800 flash; the later moveTo(position - 400) centres it on the burst point.
        kaboomImage.setSize(800,800);
        kaboomImage.toFront();

        // Rockets start at the bottom centre (halfWidth, 0), so diffX is the burst's horizontal
        // distance from the centre and diffY its height.
        double halfWidth = (double)(Gdx.graphics.getWidth() / 2);

        double diffX,diffY;

        if(position[0] >= Gdx.graphics.getWidth()/2){
            diffX = position[0] - halfWidth;
        }else{
            diffX = halfWidth - position[0];
        }
        diffY = position[1];
        // Example: a burst 300 px right of centre at height 400 gives diffX 300, diffY 400 and
        // distance 500.
        float distance = (float)Math.sqrt(diffX*diffX + diffY* diffY);
        // riseSpeed is flight speed in pixels per second. The example above takes 500 / 700 ≈
        // 0.71 s.
        float duration = distance / wallpaper.riseSpeed;

        // Rotation in degrees, counter-clockwise as libGDX uses it, tilting the rocket toward the
        // burst: left of centre it is atan2(dx, y) in (0, 90], right of centre 360 minus that, in
        // [270, 360), and exactly at the centre it stays 0. For the 300/400 example the tilt is
        // 36.87°, so rotation is 323.13.
        double rotation = 0;
        double xpos = position[0];
        double ypos = position[1];
        if(xpos > wallpaper.stage.getWidth() / 2){
            rotation = 360 - Math.atan2(xpos- wallpaper.stage.getWidth() / 2, ypos)*180/Math.PI;
        }else if(xpos < wallpaper.stage.getWidth() / 2){
            rotation = Math.atan2(wallpaper.stage.getWidth() / 2 - xpos,ypos) * 180/Math.PI;
        }
        // True for bursts left of or at the centre, since their rotation never exceeds 90 while
        // right-side rotations are at least 270.
        boolean leftOfCentre = rotation <= 90;
        bundleImage.setRotation((float)rotation);

        // 按旋转角计算bundle的终点
        double angle = (rotation > 90 ? rotation - 270 : 90 - rotation) * Math.PI / 180;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double targetX;
        double targetY;
        // The image rotates about its bottom-left origin, so the target is the burst point minus
        // the rotated offset of the rocket's top-centre (8.5, 90). For a left burst tilted 36.87°,
        // angle is 53.13° (sin 0.8, cos 0.6): targetX = x + 54 - 6.8 = x + 47.2 and targetY = y -
        // (5.1 + 72) = y - 77.1, which puts the tip on the burst point.
        if(leftOfCentre){
            targetX = xpos + (cos * 90 - sin * 8.5);
            targetY = ypos - (cos * 8.5 + sin * 90);
        }else{
            // Right-side bursts use their own expression; for the mirrored 300/400 example (angle
            // 53.13°) it gives targetX = x - 68.45 and targetY = y - 66.9.
            targetX = xpos - (cos * cos * 17 / 2 / sin + 90 * cos + 8.5 / sin);
            targetY = ypos - (sin * 90 - cos * 8.5);
        }

        //删除过多的bundle
        int maxCount = 100;
        // Caps the Stage's actor list: once it holds more than 100 actors, actors are removed from
        // the back of the draw order, starting at index 0 up to maxCount / 2.
        if(wallpaper.stage.getActors().size > maxCount){
            wallpaper.stage.getActors().removeRange(0 , maxCount / 2);
        }

        //烟花发射	烟花消失	烟花爆炸
        bundleImage.addAction(sequence(fadeOut(0),
                moveTo(wallpaper.stage.getWidth()/2, 0),
                fadeIn(0), moveTo((float)targetX, (float)targetY, duration),fadeOut(0),removeActor(bundleImage)));
        // The flash is centred on the burst point at once but shown only after the rocket's flight
        // time, then fades over 0.01 s and removes itself. Over the same duration the rocket is
        // hidden, jumped to the bottom centre, shown, flown to its target and removed, so the
        // flash appears as the rocket arrives.
        kaboomImage.addAction(sequence(moveTo(position[0] - 400, position[1] - 400),
                delay(duration, sequence(visible(true), fadeOut(0.01f),removeActor(kaboomImage)))));

        // Picks particle image b1 to b5 at random, from the wallpaper directory when one is set;
        // flushPendingLaunches pairs it with a .p file.
        int n = (int)(Math.random() * 5 + 1);
        String particleFileName = "particle/b"+n+".png";
        if(!TextUtils.isEmpty(wallpaper.wallpaperDir)){
            particleFileName = wallpaper.wallpaperDir+"/b"+n+".png";
        }

        AnimationType animationType = AnimationType.ANIMATION_TYPE_NULL;
        if(particleFileName != null && !particleFileName.equals("") ){
            wallpaper.fullScreenLayout = false;

            //组装AddParticle
            LaunchParams params = new LaunchParams();
            // The effect lasts 2000 ms and its start is delayed by the flight time, so the burst
            // begins as the rocket reaches its target. The position array is stored by reference,
            // not copied.
            params.path = particleFileName;
            params.duration = 2000;
            params.type = animationType;
            params.delay = duration;
            params.position = position;
            wallpaper.pendingLaunches.add(params);
        }
    }

    /**
     * Called from render while it holds the lock on this instance. While paused it discards the
     * queue and clears paused, so the first visible frame after a resume both drops stale launches
     * and re-enables launching. Otherwise each entry reloads the template, obtains an effect from
     * the pool and posts its activation to the main Handler after the entry's delay.
     */
    private void flushPendingLaunches() {

        int size = this.pendingLaunches.size();
        if(this.paused){
            this.pendingLaunches.clear();
            this.paused = false;
        }else{
            for(int i = 0; i < size; i++){
                LaunchParams params = this.pendingLaunches.get(i);
                if(params == null){
                    size++;
                    continue;
                }

                String particleImageName = params.path;
                int effectDuration = params.duration;
                float delay = params.delay;
                int[] positionArr = params.position;

                ActiveFirework firework = new ActiveFirework();

                // Bursts in the top quarter use high_fire.p and lower ones low_fire.p; on a 1920
                // px high screen the threshold is 1440, so y 1500 picks high_fire.
                int threshold = Gdx.graphics.getHeight() * 3 / 4;

                String particleFileName;
                if(TextUtils.isEmpty(wallpaperDir)){
                    if(positionArr[1]  >= threshold){
                        particleFileName = "particle/high_fire.p";
                    }else{
                        particleFileName = "particle/low_fire.p";
                    }
                }else{
                    if(positionArr[1]  >= threshold){
                        particleFileName = wallpaperDir+"/high_fire.p";
                    }else{
                        particleFileName = wallpaperDir+"/low_fire.p";
                    }
                }

                // Internal files are tried first, then absolute paths. If both fail, only an error
                // is logged and the template keeps whatever it last loaded.
                if(Gdx.files.internal(particleFileName).exists() && Gdx.files.internal(particleImageName).exists()){
                    particleEffect.load(Gdx.files.internal(particleFileName), Gdx.files.internal(particleImageName));
                }else if(Gdx.files.absolute(particleFileName).exists() && Gdx.files.absolute(particleImageName).exists()){
                    particleEffect.load(Gdx.files.absolute(particleFileName),Gdx.files.absolute(particleImageName));
                }else{
                    Log.e("Firework","AddParticle: err");
                }

                // The pool is built from the template on first use; obtain makes a fresh copy of
                // the current template whenever no freed effect is available.
                if(this.effectPool == null) {
                    this.effectPool = new ParticleEffectPool(this.particleEffect, 5, 5);
                }
                ParticleEffect targetEffect = this.effectPool.obtain();

                targetEffect.setPosition(positionArr[0],positionArr[1]);
                // setDuration takes milliseconds, here the 2000 set in launchFirework.
                targetEffect.setDuration(effectDuration);
                firework.effect = targetEffect;

                TickTask tickTask = new TickTask(this,firework);

                Runnable activation = new FireworkActivation(this, tickTask);
                // The delay is converted from seconds to milliseconds, so a 0.71 s flight becomes
                // 710 ms; the activation runs on the main Looper, not on the render thread.
                this.handler.postDelayed(activation, (long)(delay * 1000));
            }

            this.pendingLaunches.clear();
        }
    }

    /**
     * Runs on the main Handler, once from startTimer and then on every tick. A wave is scheduled
     * only when the wallpaper is running, not background-only and not paused. Each launch is
     * posted with its own delay within the wave.
     */
    private void spawnFireworks() {

        if(!this.running) {
            return;
        }else{

            if(this.screenState != null && this.screenState.backgroundOnly){
                //只显示背景
                return;
            }

            if(!this.paused) {
                // The rocket count is waveDuration / secondsPerRocket minus 2, plus a random
                // amount from 0 up to 2, truncated; the defaults 4 / 0.5 = 8 give 6 or 7 rockets.
                int burstCount = (int)(Math.random() * 2.0D + this.waveDuration / this.secondsPerRocket - 2.0D);
                // One slot more than rockets; the extra slot stays 0 and sorts to the front, so
                // the first rocket launches at once and the largest drawn delay is not used.
                float[] delay = new float[burstCount + 1];
                for(int i = 0; i < burstCount; ++i) {
                    // Thirds of the wave fall in [0, 3/8), [3/8, 5/8) and [5/8, 1) of waveDuration
                    // seconds. The default 4 s gives 0–1.5, 1.5–2.5 and 2.5–4 s.
                    if(i < burstCount / 3) {
                        delay[i] = (float)(Math.random() * this.waveDuration * 3.0D / 8.0D);
                    } else if(i < burstCount * 2 / 3) {
                        delay[i] = this.waveDuration * 3.0F / 8.0F + (float)(Math.random() * this.waveDuration / 4.0D);
                    } else {
                        delay[i] = this.waveDuration * 5.0F / 8.0F + (float)(Math.random() * this.waveDuration * 3.0D / 8.0D);
                    }
                }
                Arrays.sort(delay);
                // Each side may take burstCount / 2 rockets. A point that falls on a side whose
                // quota is full has its x mirrored across the centre (width - x) and counts for
                // the other side. With 7 rockets the quota is 3, the first six end up three per
                // side, and the seventh is always mirrored, whichever side it lands on.
                int countLeft = 0;
                int countRight = 0;

                for(int i = 0; i < burstCount; ++i) {
                    int[] position;
                    // Picked while holding the instance lock that render holds for each frame.
                    synchronized(this) {
                        int x;
                        int y;
                        // Full-screen layout: x and y each fall in the middle three fifths of the
                        // screen.
                        if(this.fullScreenLayout){
                            x = (int)(Gdx.graphics.getWidth() * Math.random() * 3.0D / 5.0D) + Gdx.graphics.getWidth() / 5;
                            y = (int)(Gdx.graphics.getHeight() * Math.random() * 3.0D / 5.0D) + Gdx.graphics.getHeight() / 5;
                        }else{
                            // rate sets the height, from h/2 up to just under 15h/16. Points with
                            // rate of at least 2/3 (above about 0.79h) use the narrower x range
                            // [3w/16, 13w/16); lower points use [w/8, 7w/8). On a 1080 px wide
                            // screen that is about 202–877 against 135–945.
                            double rate = Math.random();
                            double rateWidth = Math.random();
                            if (rate * 6 >= 4){
                                y = (int) ((Gdx.graphics.getHeight() * rate * 7.0D / 16.0D) + Gdx.graphics.getHeight() / 2);
                                x = ((int) (Gdx.graphics.getWidth() * rateWidth * 5.0D / 8.0D)) + Gdx.graphics.getWidth() * 3 / 16;
                            } else {
                                y = (int) ((Gdx.graphics.getHeight() * rate * 7.0D / 16.0D) + Gdx.graphics.getHeight() / 2);
                                x = ((int) (Gdx.graphics.getWidth() * rateWidth  * 3.0D / 4.0D)) + Gdx.graphics.getWidth() / 8;
                            }
                        }
                        position = new int[]{x, y};
                    }

                    // 左右两侧各约占一半，超出的一侧镜像到另一侧
                    if (position[0] <= Gdx.graphics.getWidth() / 2 || countRight >= burstCount / 2) {
                        if (position[0] > Gdx.graphics.getWidth() / 2 && countRight >= burstCount / 2) {
                            position[0] = Gdx.graphics.getWidth() - position[0];
                            ++countLeft;
                        } else if (position[0] > Gdx.graphics.getWidth() / 2 || countLeft >= burstCount / 2) {
                            if (position[0] <= Gdx.graphics.getWidth() / 2 && countLeft >= burstCount / 2) {
                                position[0] = Gdx.graphics.getWidth() - position[0];
                                ++countRight;
                            }
                        } else {
                            ++countLeft;
                        }
                    } else {
                        ++countRight;
                    }

                    Runnable runnable = new LaunchRunnable(this, position);

                    handler.postDelayed(runnable, (long) (delay[i] * 1000.0F));
                }
            }
        }
    }

    /**
     * If a wallpaper directory is given but does not exist, it calls onWallpaperMissing and
     * returns before the Stage exists, so render, pause and resume then do nothing. The Stage must
     * exist before setBackground, which adds an actor to it, and startTimer runs last, once the
     * textures and particleEffect are ready.
     */
    @Override
    public void create() {

        if(this.wallpaperDir != null){
            FileHandle fileDir = new FileHandle(this.wallpaperDir);

            if(!fileDir.exists()){
                UmengMoblickReceiver.onWallpaperMissing();
                return;
            }
        }

        this.bundleTextures = new ArrayList<>();


        this.stage = new Stage();

        // Rocket textures bundle1 to bundle6: built-in ones are loaded unconditionally, directory
        // ones only where the file exists, so a directory may supply fewer than six.
        for(int i = 1;i < 7; ++i) {
            if(TextUtils.isEmpty(this.wallpaperDir)) {
                Texture bundleTex = new Texture("particle/bundle" + i + ".png");
                this.bundleTextures.add(bundleTex);
            }else{
                FileHandle bundleFile = new FileHandle(this.wallpaperDir+"/bundle"+i+".png");
                if(bundleFile.exists()) {
                    Texture bundleTex = new Texture(bundleFile);
                    this.bundleTextures.add(bundleTex);
                }
            }
        }

        // A directory without kaboom.png leaves kaboomTexture null, and launchFirework then
        // launches nothing.
        if( TextUtils.isEmpty(this.wallpaperDir)){
            //内置文件
            this.kaboomTexture = new Texture("particle/kaboom.png");
        }else{
            FileHandle kaboomFile = new FileHandle(this.wallpaperDir+"/kaboom.png");
            if(kaboomFile.exists()) {
                this.kaboomTexture =  new Texture(kaboomFile);
            }
        }
        // Defaults: waveDuration is the wave length in seconds and riseSpeed the rocket speed in
        // pixels per second.
        this.running = false;
        this.paused  =false;
        // One rocket per 0.5 s over a 4 s wave, with waves starting every 4 × 1.5 = 6 s.
        this.secondsPerRocket = 0.5F;
        this.waveDuration = 4.0F;
        this.riseSpeed = 700.0F;
        this.intervalScale = 1.5F;
        this.particleEffect = new ParticleEffect();


        // A path saved under firework_bg_url takes priority and is treated as absolute; otherwise
        // the directory's back.jpg or the built-in default.jpg is used.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String lastBgPath = prefs.getString("firework_bg_url","");

        if(TextUtils.isEmpty(lastBgPath)){
            if(TextUtils.isEmpty(this.wallpaperDir)) {
                this.setBackground( "background/default.jpg",false);
            }else{
                this.setBackground( this.wallpaperDir+"/back.jpg",true);
            }
        }else{
            this.setBackground(lastBgPath,true);
        }

        this.startTimer();
    }

    /**
     * The texture is used for drawing and the bitmap only for the image's dimensions. If the
     * texture fails, the directory's back.jpg is tried, or default.jpg with built-in assets. The
     * result is scaled to cover the screen.
     */
    public void setBackground(String path, boolean isAbsolute) {

        Texture texture = null;
        Bitmap bitmap = null;
        InputStream is = null;

        try {

            // For an absolute path, the old background actor is removed by an action, which takes
            // effect on the Stage's next act.
            if(isAbsolute){

                if(backgroundImage != null){
                    this.backgroundImage.addAction(removeActor());
                }
                // Any exception here, in creating the texture or in reading the bitmap, jumps to
                // the catch; the fallback below runs only if texture is still null.
                texture = new Texture(Gdx.files.absolute(path));

                is = null;
                try {
                    is = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    Log.e("Firework","setBackground: isAbsolute error");
                    e.printStackTrace();
                }
                bitmap = BitmapFactory.decodeStream(is);
                if(is != null) is.close();
            }else{
                // Internal path: the texture comes from libGDX internal files, and the bitmap from
                // the class-path resource under /assets/.
                texture = new Texture(path);
                is = this.getClass().getResourceAsStream("/assets/" + path);
                bitmap = BitmapFactory.decodeStream(is);
                if(is != null) is.close();
            }
        } catch (Exception e) {
            // 加载失败时改用壁纸目录下的背景
        }

        try {
            // With no texture, the directory's back.jpg is tried; if its bitmap cannot be decoded,
            // the method returns without recording the path.
            if (texture == null) {
                if (TextUtils.isEmpty(this.wallpaperDir) && isAbsolute) {
                    // Built-in assets fall back to the built-in default background.
                    this.setBackground("background/default.jpg", false);
                    return;
                }
                isAbsolute = false;
                path = this.wallpaperDir+"/back.jpg";
                FileHandle backFile = new FileHandle(this.wallpaperDir+"/back.jpg");
                if(backFile.exists()) {
                    texture = new Texture(backFile);
                }

                is = null;
                try {
                    is = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    Log.e("Firework","setBackground: isAbsolute error");
                    e.printStackTrace();
                }
                bitmap = BitmapFactory.decodeStream(is);
                if(is != null) is.close();

                if(bitmap == null){
                    return;
                }
            }

            // The previous texture is disposed only once a new one exists, so a failed load does
            // not dispose the current texture.
            if (texture != null) {
                if (this.backgroundTexture != null) {
                    this.backgroundTexture.dispose();
                }
                this.backgroundTexture = texture;
                this.backgroundImage = new Image(texture);
                if (bitmap != null) {
                    // Cover scaling by aspect ratio (height / width). On a 1080×1920 screen
                    // (1.78), a 1000×2000 image (2.0) is sized 1080×2160 at (0, 0), so its extra
                    // 240 px lie above the top edge. A 1000×1500 image (1.5) is sized 1280×1920
                    // and moved left by (1280 - 1080) / 2 = 100 to centre it.
                    float imageRatio = (float)bitmap.getHeight() / bitmap.getWidth();
                    float screenRatio = (float)Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
                    if (imageRatio >= screenRatio) {
                        this.backgroundImage.setSize(Gdx.graphics.getWidth(), (float)bitmap.getHeight() / bitmap.getWidth() * Gdx.graphics.getWidth());
                        this.backgroundImage.addAction(moveTo(0.0F, 0.0F));
                    } else {
                        float backgroundWidth = (float)bitmap.getWidth() / bitmap.getHeight() * Gdx.graphics.getHeight();
                        this.backgroundImage.setSize(backgroundWidth, Gdx.graphics.getHeight());
                        float diff = backgroundWidth - Gdx.graphics.getWidth();
                        this.backgroundImage.addAction(moveTo(-diff / 2.0F, 0.0F));
                    }
                } else {
                    // Without a bitmap the image size is unknown, so the texture is stretched to
                    // the screen.
                    this.backgroundImage.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                    this.backgroundImage.addAction(moveTo(0.0F, 0.0F));
                }

                // toBack keeps the background behind rockets and flashes added later; particle
                // effects are drawn after the Stage and so also appear above it.
                this.stage.addActor(this.backgroundImage);
                this.backgroundImage.toBack();
            }

            // Recorded so resume can reload the same background after pause has cleared the Stage.
            this.backgroundPath = path;
            this.backgroundAbsolute = isAbsolute;
        } catch (Exception e) {
            // 加载失败则忽略
        }

    }

    /**
     * No-op while running. A first wave is spawned at once, then one every waveDuration ×
     * intervalScale seconds; the defaults give 4 × 1.5 = 6000 ms, so each 4 s wave is followed by
     * a gap.
     */
    public void startTimer() {
        if (!this.running) {
            this.running = true;

            float interval = this.intervalScale;

            // A scale below 1 would start a wave before the previous one's delays have run out, so
            // it is reset to 1.5 and stored.
            if (interval < 1.0F) {
                interval = 1.5F;
                this.intervalScale = 1.5F;
            }

            final long delay = (long) (this.waveDuration * interval * 1000.0F);

            // A new Handler is made on each start; the tick reposts itself on it, and pause
            // cancels it through these fields, so handler and tickRunnable must stay paired.
            this.handler = new Handler(Looper.getMainLooper());

            // The first wave is spawned synchronously. After a resume this wave is skipped,
            // because paused stays true until render's next flush.
            this.spawnFireworks();

            this.tickRunnable = new Runnable(){

                @Override
                public void run() {
                    spawnFireworks();
                    handler.postDelayed(this,delay);
                }
            };
            this.handler.postDelayed(tickRunnable, delay);
        }

    }

    /**
     * Stored only; in this class it just decides whether a background preference change is
     * applied.
     */
    public void setListener(FireworkListener listener){
        this.listener = listener;
    }

    @Override
    public void dispose() {
        // Preference callbacks are stopped first, so no background load is posted during teardown;
        // effects, pool, Stage and textures are released after.
        PreferenceManager.getDefaultSharedPreferences(this.context).unregisterOnSharedPreferenceChangeListener(this);
        for (ActiveFirework firework : this.activeFireworks) {
            if(firework.effect != null){
                firework.effect.dispose();
            }
        }
        if(this.effectPool != null){
            this.effectPool.clear();
        }

        if(this.stage != null){
            this.stage.dispose();
        }

        if(this.kaboomTexture != null){
            this.kaboomTexture.dispose();
        }
        if(this.bundleTextures != null){
            for (Texture bundleTexture : this.bundleTextures) {
                bundleTexture.dispose();
            }
        }
        if(this.backgroundTexture != null){
            this.backgroundTexture.dispose();
        }
        if(this.particleEffect != null){
            this.particleEffect.dispose();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Only non-empty firework_bg_url values are applied; clearing the preference keeps the
        // current background.
        if(TextUtils.equals(key,"firework_bg_url")){
            String path = prefs.getString(key,"");
            if(!TextUtils.isEmpty(path)){

                // Skipped only when a listener is set and the context is a MainActivity.
                if(listener == null || !(this.context instanceof MainActivity)) {
                    //非预览
                    // Applied on the render thread, which holds the GL context and the stage.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setBackground(path, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Stops the wave timer and hides the wallpaper; launch and activation runnables already posted
     * stay queued on the Handler. The Stage is cleared, background included, which is why resume
     * reloads it, and paused stays true until the first visible frame's flush.
     */
    @Override
    public void pause() {
        super.pause();
        if(this.stage == null){
            return;
        }

        //关闭所有timer
        this.handler.removeCallbacks(tickRunnable);
        // Lets the next startTimer schedule waves again.
        this.running = false;

        this.setVisible(false);
        this.visible = false;

        this.paused = true;

        this.stage.clear();
        this.pendingLaunches.clear();
        this.activeFireworks.clear();
    }

    /**
     * Runs on the GL thread each frame and clears to transparent black. It then either draws only
     * the background, or disposes effects while hidden, or acts and draws the Stage, draws the
     * particle effects over it and finally turns queued launches into effects.
     */
    @Override
    public void render() {

        Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        if(this.stage == null){
            return;
        }

        if(this.screenState != null && this.screenState.backgroundOnly){
            //只显示背景
            synchronized(this) {
                this.stage.getBatch().begin();
                if(this.backgroundImage != null) {
                    this.backgroundImage.draw(this.stage.getBatch(), 1.0F);
                }
                this.stage.getBatch().end();
                return;
            }
        }else if(!this.visible) {
            // Hidden frames dispose and drop all active effects and return before
            // flushPendingLaunches, so queued launches wait until the wallpaper is visible again.
            int len = this.activeFireworks.size();

            for(int i = 0; i < len; i++) {
                ActiveFirework firework = this.activeFireworks.get(i);
                if(firework == null){
                    len++;
                    continue;
                }
                firework.effect.dispose();
            }

            this.activeFireworks.clear();
            return;
        }

        try {
            synchronized(this) {
                this.stage.act(Gdx.graphics.getDeltaTime());
                this.stage.draw();

                // A separate batch pass after stage.draw puts particle effects above every actor.
                this.stage.getBatch().begin();

                for (int i = 0; i < this.activeFireworks.size(); ++i) {
                    if(this.activeFireworks.get(i) == null){
                        continue;
                    }
                    ActiveFirework firework = this.activeFireworks.get(i);
                    boolean isDispose = false;
                    // State 0 draws the effect and advances it by the frame delta; once complete
                    // it moves to 1. The next frame sets 2, then removes and disposes it, so a
                    // finished effect stays one frame undrawn.
                    if (firework.state == 0) {
                        firework.effect.draw(this.stage.getBatch(), Gdx.graphics.getDeltaTime());
                        if (firework.effect.isComplete()) {
                            firework.state = 1;
                        }
                    } else if (firework.state == 1) {
                        firework.state = 2;
                        isDispose = true;
                    }

                    if (isDispose) {
                        this.activeFireworks.remove(firework);
                        firework.effect.dispose();
                        // Steps back after removal so that the element shifted into slot i is not
                        // skipped.
                        --i;
                    }
                }

                this.stage.getBatch().end();

                // Queued launches are converted at the end of each visible frame, still under the
                // same lock.
                this.flushPendingLaunches();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resize(int width, int height) {
    }

    /**
     * Does nothing until create has built the Stage. The Stage is cleared before setBackground
     * re-adds the background, and startTimer restarts the waves only if pause stopped them.
     */
    @Override
    public void resume() {

        if(this.stage == null){
            return;
        }

        this.stage.clear();
        this.setBackground(this.backgroundPath,this.backgroundAbsolute);
        this.setVisible(true);
        this.activeFireworks.clear();
        if(this.effectPool != null) {
            this.effectPool.clear();
        }
        this.visible = true;
        this.startTimer();

        super.resume();
    }

    /**
     * Hiding disposes every active effect and empties the list; showing only sets the flag.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;

        int len = this.activeFireworks.size();

        if(!this.visible){
            for(int i=0;i<len;i++){
                ActiveFirework firework = this.activeFireworks.get(i);
                if(firework == null){
                    len++;
                    continue;
                }
                firework.effect.dispose();
            }
            this.activeFireworks.clear();
        }
    }

    public enum AnimationType {
        ANIMATION_TYPE_NULL
    }

    /**
     * A particle effect drawn by render, with state 0 while playing, 1 once complete and 2 once
     * removed.
     */
    static class ActiveFirework {
        public ParticleEffect effect = null;
        public int state = 0;
    }

    /**
     * One queued burst: path is the particle image, duration is in milliseconds, delay is the
     * seconds until the effect starts, and position is the burst point.
     */
    private static class LaunchParams {
        public String path;
        public int duration;
        public AnimationType type;
        public float delay;
        public int[] position;
    }
}
