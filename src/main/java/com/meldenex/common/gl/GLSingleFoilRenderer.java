/*
 * Renders a horizontally scrolling strip of full-screen foil materials with OpenGL ES 2.0, drawing
 * only the active foil and the one to its right each frame. setSelectedFoils stages a list, which
 * onDrawFrame adopts on the GL thread through setData. setScroll writes the scroll and active
 * index under the object's lock, and renderFoils reads both under the same lock. getFoilMaterial
 * keeps FOILS_NUMBER materials in a ring and creates them through MaterialHelper only for indexes
 * entering the cached window. onSurfaceChanged must run before drawing, since it sets the camera,
 * the light and the width used to place foils.
 */
package com.meldenex.common.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.gl.core.GLCacheIdSupplier;
import com.meldenex.common.gl.core.ShaderCache;
import com.meldenex.common.gl.core.TextureCache;
import com.meldenex.common.gl.materials.BaseFoilMaterial;
import com.meldenex.common.gl.materials.BumpFoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiber2FoilMaterial;
import com.meldenex.common.gl.materials.CarbonFiberFoilMaterial;
import com.meldenex.common.gl.materials.MateColorFoilMaterial;
import com.meldenex.common.helpers.FoilInterface;
import com.meldenex.common.helpers.MaterialHelper;
import com.meldenex.common.model.ColourCard;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSingleFoilRenderer implements GLSurfaceView.Renderer {

  private static final Logger LOG = Logger.getLogger(GLSingleFoilRenderer.class.getName());

  private static final int FPS_ACCUMULATION_FRAMES = 0;
  static private final int PRELOAD_FOILS_NUMBER = 1;
  /**
   * With one preload on each side this is 3: the active foil plus one neighbour either way.
   */
  static private final int FOILS_NUMBER = 2 * PRELOAD_FOILS_NUMBER + 1;

  private final Context mContext;
  private final GLCacheIdSupplier cacheIdSupplier;
  private MaterialHelper materialHelper;

  /**
   * Overwritten for each foil in renderFoil: 0.45 for carbon and bump materials, 0.60 otherwise.
   */
  private float textureScale = 0.60f;

  private boolean isMultisampling = false;
  private List<ColourCard> data; //selected foil
  /**
   * Staged by setSelectedFoils and moved into data on the next frame, so the swap happens on the
   * GL thread.
   */
  private List<ColourCard> tempData;
  private TextureCache textureCache;
  private ShaderCache shaderCache;
  private float[] matrixProjection = new float[16];
  private float[] matrixView = new float[16];
  /**
   * Public and written from outside; uploaded as the 3x3 SENSOR_ORIENTATION uniform for each foil.
   */
  public float[] deviceOrientationMatrix = new float[9];
  private float[] eyePosition = new float[4];
  private float[] centerPosition = new float[3];
  private int width;
  private int height;
  private float ratio;
  private float scroll;
  private float[] light0Position = new float[4];
  private int activeFoilIndex;
  private FoilInterface foilInterface;

  // ring buffer of FOILS_NUMBER materials, indexed by foil index modulo FOILS_NUMBER
  private List<BaseFoilMaterial> foilsMaterials;
  /**
   * Inclusive bounds of the foil indexes whose materials sit in foilsMaterials; -1 marks an empty
   * window that the next lookup rebuilds.
   */
  private int firstActiveFoilIndex;
  private int lastActiveFoilIndex;
  private boolean bended;

  public GLSingleFoilRenderer(Context context, GLCacheIdSupplier cacheIdSupplier, boolean isMultisampling,
                        TextureCache textureCache, ShaderCache shaderCache, IAppSettings appSettings) {
    this.mContext = context;
    this.cacheIdSupplier = cacheIdSupplier;
    this.isMultisampling = isMultisampling;
    this.textureCache = textureCache;
    this.shaderCache = shaderCache;
    this.materialHelper = new MaterialHelper(context, textureCache, shaderCache, appSettings);
    // Fills the ring with FOILS_NUMBER null slots; the set calls in getFoilMaterial need those
    // slots to exist.
    resetMagicValues();
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
    // A new surface brings a new GL context, so handles cached for the old one are dropped.
    shaderCache.clearCache();
    textureCache.clearCache();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    this.width = width;
    this.height = height;
    ratio = (float) width / (float) height;
    // 30 degree vertical field of view, near plane at 1000 and far plane at 10000.
    Matrix.perspectiveM(matrixProjection, 0, 30, ratio, 1000, 10000);
    eyePosition[0] = width * 0.5f;
    eyePosition[1] = height * 0.5f;
    // Half the height over tan 15 degrees puts the eye where the 30 degree view spans exactly the
    // screen height at z=0, so one unit equals one pixel. Height 1920 gives about 3583, inside the
    // near and far range.
    eyePosition[2] = (float) (height / 2 / Math.tan(Math.toRadians(15)));
    eyePosition[3] = 1.0f;
    centerPosition[0] = width * 0.5f;
    centerPosition[1] = height * 0.5f;
    centerPosition[2] = 0.0f;
    Matrix.setLookAtM(matrixView, 0, eyePosition[0], eyePosition[1], eyePosition[2],
            centerPosition[0], centerPosition[1], centerPosition[2],
            0, 1, 0);
    light0Position[0] = width * 0.5f;
    // The light is centred horizontally, 4000 units above the screen centre and 1000 in front of
    // the foil plane.
    light0Position[1] = height * 0.5f + 4000;
    light0Position[2] = 1000;
    light0Position[3] = 1.0f;

    GLES20.glClearColor(0.3f, 0.3f, 0.3f, 1.0f);
    GLUtils.checkGlErrorThrowWithComment("after setup");
  }

  private void renderFoils() {
    float[] matrixModel = new float[16];
    float scroll;
    int activeIndex;
    // Copies both values under the lock so a concurrent setScroll cannot hand this frame a
    // mismatched pair.
    synchronized (this) {
      scroll = this.scroll;
      activeIndex = activeFoilIndex;
    }
    BaseFoilMaterial foilMaterial;
    foilMaterial = getFoilMaterial(activeIndex);
    if (foilMaterial != null) {
      Matrix.setIdentityM(matrixModel, 0);
      // Foil i sits i screen widths to the right, shifted by scroll. With width 1080, index 2 and
      // scroll -2200, foil 2 lands at x -40 and foil 3 at 1040.
      Matrix.translateM(matrixModel, 0, scroll + activeIndex * width, 0, 0);
      renderFoil(foilMaterial, matrixModel);
    }
    // Only the right neighbour is drawn; the size check skips it when the active foil is the last
    // one.
    if (activeIndex + 1 < data.size()) {
      foilMaterial = getFoilMaterial(activeIndex + 1);
      if (foilMaterial != null) {
        Matrix.setIdentityM(matrixModel, 0);
        Matrix.translateM(matrixModel, 0, scroll + activeIndex * width + width, 0, 0);
        renderFoil(foilMaterial, matrixModel);
      }
    }

    GLUtils.checkGlErrorThrowWithComment("foil render");
  }

  private void renderFoil(BaseFoilMaterial foilMaterial, float[] matrixModel) {
    if (foilMaterial == null)
      return;
    // Draws the fallback material until the foil's own material reports ready.
    BaseFoilMaterial renderMaterial = foilMaterial.isReady() ? foilMaterial : foilMaterial.fallbackMaterial;
    renderMaterial.bindAttributes(bended);
    int glslProgram = renderMaterial.bindGlslProgram();
    // If the handle is not a live program, the uniform calls below cannot apply. The program and
    // all six attribute arrays are unbound and the foil is skipped this frame.
    if (!GLES20.glIsProgram(glslProgram)) {
      GLES20.glUseProgram(0);
      GLES20.glDisableVertexAttribArray(GLUtils.AttribVertexPosition);
      GLES20.glDisableVertexAttribArray(GLUtils.AttribNormalPosition);
      GLES20.glDisableVertexAttribArray(GLUtils.AttribTangentPosition);
      GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord0Position);
      GLES20.glDisableVertexAttribArray(GLUtils.AttribTexCoord1Position);
      GLES20.glDisableVertexAttribArray(GLUtils.AttribColorPosition);
      return;
    }
    // Set per foil before the uniform is sent, so a carbon or bump scale does not carry over.
    if (foilMaterial instanceof CarbonFiberFoilMaterial ||
            foilMaterial instanceof CarbonFiber2FoilMaterial ||
            foilMaterial instanceof BumpFoilMaterial) {
      textureScale = 0.45f;
    } else {
      textureScale = 0.60f;
    }
    // The scale test reads foilMaterial, not renderMaterial, so a carbon or bump foil keeps 0.45
    // even while its fallback is shown.
    bindGlslProgram(glslProgram, matrixProjection, matrixView, matrixModel, deviceOrientationMatrix);
    renderMaterial.bindMaterialSpecificShaderUniforms(null, null, bended ? 1.0f : 0.0f);
    // Uniform values persist in a program between draws, so PICKING is set to 0 explicitly for
    // every material other than MateColorFoilMaterial.
    if (foilMaterial instanceof MateColorFoilMaterial) {
      GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "PICKING"), 1.0f);
    } else {
      GLES20.glUniform1f(GLES20.glGetUniformLocation(glslProgram, "PICKING"), 0.0f);
    }

    renderMaterial.renderFullScreen(bended);
  }


  /**
   * Looks up each uniform by name on every call; a name absent from the shader gives location -1,
   * which GL silently ignores.
   */
  private void bindGlslProgram(int glslProgramHandle, float[] matrixProjection, float[] matrixView, float[] matrixModel, float[] deviceOrientationMatrix) {
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(glslProgramHandle, "MATRIX_PROJECTION"), 1, false, matrixProjection, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(glslProgramHandle, "MATRIX_VIEW"), 1, false, matrixView, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(glslProgramHandle, "MATRIX_MODEL"), 1, false, matrixModel, 0);
    GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(glslProgramHandle, "SENSOR_ORIENTATION"), 1, false, deviceOrientationMatrix, 0);
    GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgramHandle, "POSITION_EYE"), 1, eyePosition, 0);
    GLES20.glUniform4fv(GLES20.glGetUniformLocation(glslProgramHandle, "POSITION_LIGHT_0"), 1, light0Position, 0);
    // The x component is sent negated, giving (-0.60, 0.60) or (-0.45, 0.45).
    GLES20.glUniform2f(GLES20.glGetUniformLocation(glslProgramHandle, "TEXTURE_SCALE"), -textureScale, textureScale);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    if (data != null && !data.isEmpty()) {
      renderFoils();
    } else if (tempData != null && !tempData.isEmpty()) {
      setData(tempData, activeFoilIndex);
      tempData = null;
    }
  }

  /**
   * Marks the material window empty so the next lookup rebuilds it for the new list. An
   * out-of-range index, such as 5 for three cards, discards the data and leaves nothing to draw.
   */
  private void setData(List<ColourCard> colourCards, int index) {
    data = colourCards;
    activeFoilIndex = index;
    firstActiveFoilIndex = -1;
    lastActiveFoilIndex = -1;

    if (index > data.size() - 1 || index < 0 ) {
      data = null;
      activeFoilIndex = -1;
    }
  }

  /**
   * Returns the ring slot for foilIndex after loading any foils missing from the window. An empty
   * window is built around the index: index 4 with 10 foils covers 3 to 5, clipped to the end of
   * the list. A move left loads from the new index up to the old first, and a move right loads
   * from past the old last up to the index.
   */
  private BaseFoilMaterial getFoilMaterial(int foilIndex) {
    BaseFoilMaterial result;

    if (foilIndex >= firstActiveFoilIndex && foilIndex <= lastActiveFoilIndex &&
            firstActiveFoilIndex >= 0 && lastActiveFoilIndex >= 0) {
      result = foilsMaterials.get(foilIndex % FOILS_NUMBER);
    } else {
      int start, end;
      if (firstActiveFoilIndex < 0 || lastActiveFoilIndex < 0) {
        start = Math.max(foilIndex - PRELOAD_FOILS_NUMBER, 0);
        end = Math.min(start + FOILS_NUMBER - 1, data.size() - 1);
        firstActiveFoilIndex = start;
        lastActiveFoilIndex = end;
      } else if (foilIndex < firstActiveFoilIndex) {
        // With window 3..5 and index 2, end is min(5,3)-1 = 2. Only foil 2 loads, into slot 2
        // (replacing foil 5), and the window becomes 2..4.
        end = Math.min(foilIndex + FOILS_NUMBER, firstActiveFoilIndex) - 1;
        firstActiveFoilIndex = foilIndex;
        lastActiveFoilIndex = foilIndex + FOILS_NUMBER - 1;
        start = foilIndex;
      } else {
        // With window 3..5 and index 6, start is max(3,5)+1 = 6. Foil 6 replaces foil 3 in slot 0
        // and the window becomes 4..6. A jump to 20 loads 18 to 20.
        start = Math.max(foilIndex - FOILS_NUMBER, lastActiveFoilIndex) + 1;
        if(start <= foilIndex) {
          firstActiveFoilIndex = foilIndex - FOILS_NUMBER + 1;
          lastActiveFoilIndex = foilIndex;
        }
        end = foilIndex;
      }
      for (int currentFoilIndex = start; currentFoilIndex <= end; currentFoilIndex ++) {
        ColourCard foil = data.get(currentFoilIndex);
        if (foil != null) {
          BaseFoilMaterial colourCardMaterial = materialHelper.createMaterial(foil, width, height);
          foilsMaterials.set(currentFoilIndex % FOILS_NUMBER, colourCardMaterial);
        }
      }
      result = foilsMaterials.get(foilIndex % FOILS_NUMBER);
    }
    return result;
  }

  /**
   * Takes the active index as the absolute scroll divided by deltaX, so scroll -2200 with deltaX
   * 1080 gives 2. The listener is told only when the scroll changes and lands exactly on a
   * multiple of the surface width.
   */
  public void setScroll(float scroll, int deltaX) {
    int activeIndex = (int) (Math.abs(scroll) / deltaX);
    if (this.scroll != scroll && Math.abs(scroll) == activeIndex * width) {
      foilInterface.foilWasSet(activeIndex);
    }
    synchronized (this) {
      this.scroll = scroll;
      if (activeIndex != activeFoilIndex)
        activeFoilIndex = activeIndex;
    }
  }

  /**
   * The flag goes to each material's attribute binding and render call, and to its uniforms as 1
   * or 0.
   */
  public void setActiveEnvironmentMapping(boolean bended) {
    this.bended = bended;
  }

  private ColourCard getActiveFoil() {
    return data.get(activeFoilIndex);
  }

  private ColourCard getFoilAtPosition(int position) {
    return data.get(position);
  }

  /**
   * Only stages the list; onDrawFrame passes it to setData on the GL thread, where an out-of-range
   * index drops it.
   */
  public void setSelectedFoils(List<ColourCard> colourCards, int index, FoilInterface foilInterface) {
    this.foilInterface = foilInterface;
    activeFoilIndex = index;
    tempData = colourCards;
  }

  /**
   * Clears data and the material window and refills the ring with FOILS_NUMBER null slots,
   * dropping the materials of the previous list.
   */
  public void resetMagicValues() {
    activeFoilIndex = -1;
    scroll = 0;
    bended = false;
    firstActiveFoilIndex = -1;
    lastActiveFoilIndex = -1;
    foilsMaterials = new ArrayList<>();
    for (int i = 0; i < FOILS_NUMBER; i++) {
      foilsMaterials.add(null);
    }
    data = null;
  }
}
