package com.fenvimex.caesar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Includes implementation of SurfaceView
 * 
 */
public class GameSurfaceView extends GLSurfaceView
{
    /**
     * Constructor of GLSurfaceView
     * Sets up the OpenGL ES 2 context, the EGL config chooser and the surface format.
     *
     * @param context Context source
     */
    public GameSurfaceView(Context context)
    {
        // call Super
        super(context);
        
        // OpenGL ES version
        setEGLContextClientVersion(2);
        
        // Choose EGL config
        setEGLConfigChooser( new CustomConfigChooser(8, 8, 8, 8, 16, 0));
        
        // translucent surface format
        getHolder().setFormat(PixelFormat.RGBA_8888);
     }

    /**
     * This is for debug. Print config list to logcat.
     *
     * @param egl: Graphic API instance
     * @param display: Graphic device instance
     * @param config: Graphic configuration
     * 
     * @return void
     */
    public void dumpConfigList(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
        // 1 config.
        EGLConfig[] configList = new EGLConfig[1];
        // A single config is wrapped in a one-element array so both overloads share the same
        // logging loop.
        configList[0] = config;
        dumpConfigList(egl, display, configList);
    }

    /**
     * This is for debug. Print config list to logcat.
     *
     * @param egl: Graphic API instance
     * @param display: Graphic device instance
     * @param configList: Graphic configuration list
     * 
     * @return void
     */
    public void dumpConfigList(EGL10 egl, EGLDisplay display, EGLConfig[] configList)
    {
        // List of attributes
        int[] listAttribute =
        {
            EGL10.EGL_BUFFER_SIZE,
            EGL10.EGL_ALPHA_SIZE,
            EGL10.EGL_BLUE_SIZE,
            EGL10.EGL_GREEN_SIZE,
            EGL10.EGL_RED_SIZE,
            EGL10.EGL_DEPTH_SIZE,
            EGL10.EGL_STENCIL_SIZE,
            EGL10.EGL_CONFIG_CAVEAT,
            EGL10.EGL_CONFIG_ID,
            EGL10.EGL_LEVEL,
            EGL10.EGL_MAX_PBUFFER_HEIGHT,
            EGL10.EGL_MAX_PBUFFER_PIXELS,
            EGL10.EGL_MAX_PBUFFER_WIDTH,
            EGL10.EGL_NATIVE_RENDERABLE,
            EGL10.EGL_NATIVE_VISUAL_ID,
            EGL10.EGL_NATIVE_VISUAL_TYPE,
            0x3030, // EGL_PRESERVED_RESOURCES
            EGL10.EGL_SAMPLES,
            EGL10.EGL_SAMPLE_BUFFERS,
            EGL10.EGL_SURFACE_TYPE,
            EGL10.EGL_TRANSPARENT_TYPE,
            EGL10.EGL_TRANSPARENT_BLUE_VALUE,
            EGL10.EGL_TRANSPARENT_GREEN_VALUE,
            EGL10.EGL_TRANSPARENT_RED_VALUE,
            EGL14.EGL_BIND_TO_TEXTURE_RGB,
            EGL14.EGL_BIND_TO_TEXTURE_RGBA,
            EGL14.EGL_MIN_SWAP_INTERVAL,
            EGL14.EGL_MAX_SWAP_INTERVAL,
            EGL10.EGL_LUMINANCE_SIZE,
            EGL10.EGL_ALPHA_MASK_SIZE,
            EGL10.EGL_COLOR_BUFFER_TYPE,
            EGL10.EGL_RENDERABLE_TYPE,
            EGL14.EGL_CONFORMANT
        };
        
        // Name of the list of attributes
        String[] listAttributeName =
        {
            "EGL_BUFFER_SIZE",
            "EGL_ALPHA_SIZE",
            "EGL_BLUE_SIZE",
            "EGL_GREEN_SIZE",
            "EGL_RED_SIZE",
            "EGL_DEPTH_SIZE",
            "EGL_STENCIL_SIZE",
            "EGL_CONFIG_CAVEAT",
            "EGL_CONFIG_ID",
            "EGL_LEVEL",
            "EGL_MAX_PBUFFER_HEIGHT",
            "EGL_MAX_PBUFFER_PIXELS",
            "EGL_MAX_PBUFFER_WIDTH",
            "EGL_NATIVE_RENDERABLE",
            "EGL_NATIVE_VISUAL_ID",
            "EGL_NATIVE_VISUAL_TYPE",
            "EGL_PRESERVED_RESOURCES",
            "EGL_SAMPLES",
            "EGL_SAMPLE_BUFFERS",
            "EGL_SURFACE_TYPE",
            "EGL_TRANSPARENT_TYPE",
            "EGL_TRANSPARENT_BLUE_VALUE",
            "EGL_TRANSPARENT_GREEN_VALUE",
            "EGL_TRANSPARENT_RED_VALUE",
            "EGL_BIND_TO_TEXTURE_RGB",
            "EGL_BIND_TO_TEXTURE_RGBA",
            "EGL_MIN_SWAP_INTERVAL",
            "EGL_MAX_SWAP_INTERVAL",
            "EGL_LUMINANCE_SIZE",
            "EGL_ALPHA_MASK_SIZE",
            "EGL_COLOR_BUFFER_TYPE",
            "EGL_RENDERABLE_TYPE",
            "EGL_CONFORMANT"
        };

        // Display values
        for(EGLConfig config : configList)
        {
            // Each config is logged as a separator line followed by one line per attribute.
            Log.i( "NBFramework", "Config-----------------------------------\n");
            // listAttribute and listAttributeName are matched by index, so both arrays must keep
            // the same length and order; a name added without its attribute makes the loop throw.
            for(int i = 0; i < listAttribute.length; ++i)
            {
                int attribute = listAttribute[i];
                String name = listAttributeName[i];
                // eglGetConfigAttrib writes its result into this one-slot array rather than
                // returning it.
                int[] value = new int[1];
                if(egl.eglGetConfigAttrib(display, config, attribute, value))
                    Log.i( "NBFramework", String.format("%s:%d\n", name, value[0]));
                else
                    Log.i( "NBFramework", String.format("%s:failed\n", name));
            }
        }
    }
    
    /**
     * Utility class to choose EGL.
     * 
     */
    private class CustomConfigChooser implements EGLConfigChooser
    {
        /**
         * These sizes are fixed at construction and only read in chooseConfig.
         */
        private int m_redSize;
        private int m_greenSize;
        private int m_blueSize;
        private int m_alphaSize;
        private int m_depthSize;
        private int m_stencilSize;
        /**
         * Save params and keep them.
         *
         * @param r: Bits per pixel for red in each pixel
         * @param g: Bits per pixel for green in each pixel
         * @param b: Bits per pixel for blue in each pixel
         * @param a: Bits per pixel for alpha in each pixel
         * @param d: Depth bits per pixel
         * @param s: Stencil bits per pixel
         */
        public CustomConfigChooser(int r, int g, int b, int a, int d, int s)
        {
            // Storing the sizes unchanged means the constructor arguments (8, 8, 8, 8, 16, 0)
            // become the minimum sizes requested from EGL.
            m_redSize = r;
            m_greenSize = g;
            m_blueSize = b;
            m_alphaSize = a;
            m_depthSize = d;
            m_stencilSize = s;
        }

        /**
         * Choose configuration
         *
         * @param egl: Graphic API instance
         * @param display: Graphic device instance
         * 
         * @return the first matching EGLConfig
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            // The attribute list is read as key/value pairs and must end with EGL_NONE.
            // EGL_OPENGL_ES2_BIT in EGL_RENDERABLE_TYPE restricts matches to configs usable with
            // the version 2 context set in the constructor.
            int[] configAttribs = {
                EGL10.EGL_ALPHA_SIZE, m_alphaSize,
                EGL10.EGL_BLUE_SIZE, m_blueSize,
                EGL10.EGL_GREEN_SIZE, m_greenSize,
                EGL10.EGL_RED_SIZE, m_redSize,
                EGL10.EGL_DEPTH_SIZE, m_depthSize,
                EGL10.EGL_STENCIL_SIZE, m_stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            };

            // The first call passes a null array and only fills num_config with the number of
            // matches.
            int[] num_config = new int[1];
            egl.eglChooseConfig( display, configAttribs, null, 0, num_config);

            // The second call fills an array sized to that count. When nothing matches, the array
            // is empty and configs[0] throws.
            EGLConfig[] configs = new EGLConfig[num_config[0]];
            egl.eglChooseConfig(display, configAttribs, configs, configs.length, num_config);

            // Only the first returned config is used; the ordering of matches is decided by EGL,
            // not here.
            return configs[0];
        }
    }

    /**
     * Implements multi-touch response. 
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // for all pointers
        for(int i = 0; event.getPointerCount() > i; ++i)
        {
            // get Pointer ID
            final int pointerID;
            // This is the ID of the pointer at loop index i. It is used for every action except
            // the POINTER_DOWN and POINTER_UP cases.
            pointerID = event.getPointerId(i);
            
            // get motion event
            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            
            // For POINTER_DOWN and POINTER_UP, the index of the pointer that changed is packed
            // into the action bits, and only the loop pass at that index reports it, once.
            final int pointerIndex;
            final int touchPointerId;
            
            // on ACTION_POINTER_DOWN or ACTION_POINTER_UP
            if(action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            {
                // get Index of pointer
                pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (pointerIndex != i)
                {
                    continue;
                }

                // get Pointer ID
                touchPointerId = event.getPointerId(pointerIndex);
            }
            else
            {
                // setup index
                pointerIndex = i;

                // setup pointer ID
                touchPointerId = pointerID;
            }
            
            // get x,y
            final float fX = event.getX(pointerIndex);
            // The coordinates are copied into final locals before queuing, because the runnables
            // run later and the MotionEvent may already be recycled by then.
            final float fY = event.getY(pointerIndex);
            
            // check action to call native function
            switch(action)
            {
                // DOWN
                case MotionEvent.ACTION_POINTER_DOWN:
                // queueEvent runs the native callback on the GL thread instead of the UI thread
                // that delivers touches.
                case MotionEvent.ACTION_DOWN:
                    // call native function
                    queueEvent(new Runnable(){
                        public void run(){
                            GameRenderer.GlueOnTouchBegan( touchPointerId, fX, fY);
                        }
                    });
                    break;

                // MOVE
                case MotionEvent.ACTION_MOVE:
                    // call native function
                    queueEvent(new Runnable(){
                        public void run(){
                            GameRenderer.GlueOnTouchMoved( touchPointerId, fX, fY);
                        }
                    });
                    break;

                // UP
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // call native function
                    queueEvent(new Runnable(){
                        public void run(){
                            GameRenderer.GlueOnTouchEnded( touchPointerId, fX, fY);
                        }
                    });
                    break;
            }
        }
        // Returning true consumes every event, so this view keeps receiving the later moves and
        // ups of each gesture.
        return true;
    }
}
