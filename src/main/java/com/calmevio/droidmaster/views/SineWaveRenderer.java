/*
 * Draws a sine wave as an OpenGL ES 2.0 line strip and moves it sideways on every frame. The
 * constructor builds the first wave, copies it into a direct native-order FloatBuffer and links a
 * shader pair that draws in one uniform colour. Each draw call binds that buffer, draws it, then
 * rebuilds the wave with the next offset and writes it back into the buffer for the next frame. GL
 * calls occur in the constructor and in draw, so both need a current GL context on the calling
 * thread.
 */
package com.calmevio.droidmaster.views;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SineWaveRenderer{

    static float vertexData[] = {
         0,0,0,   
         0,.1f,0,  
         0,.2f,0,  
         0,.3f,0,  
         -.1f,.4f,0,
         0,.5f,0,
         0,.6f,0,
         0,.7f,0,
         0,.8f,0,
         1,0,0
    };
    
    /**
     * 600 points with x, y and z each, so 1800 floats.
     */
    public float[] vertices = new float[1800];
    public float[] vertexCopy = new float[1800];
    public double amplitude = 0;
    /**
     * offset grows by step after each regeneration, so the wave moves one index per frame by
     * default.
     */
    public int step = 1;
    public int offset = 0;
    public float lineWidth = 6;

    protected int program;

    private final String vertexShaderCode =
        "uniform mat4 uMVPMatrix;" +
        "attribute vec4 vPosition;" +
        "void main() {" +
        "  gl_Position = uMVPMatrix * vPosition;" +
        "}";

    private final String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec4 vColor;" +
        "void main() {" +
        "  gl_FragColor = vColor;" +
        "}";

	private int counter = 0;
     
    protected int positionHandle;
    protected int colorHandle;
    protected int mvpHandle;

    private FloatBuffer vertexFloatBuffer;
	private final int vertexCount = vertexData.length / 3; //30 coordinates / 10 points
	private final int stride = 3 * 4; // 4 bytes per coordinate
	float color[] = { 0.0f, 0.75f, 1.0f, 1.0f };

	/**
	 * The direct buffer holds 1800 floats at 4 bytes each, 7200 bytes.
	 */
	public SineWaveRenderer(double amplitude){
		
		this.amplitude = amplitude;
		generateWave(amplitude);
	    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
	    bb.order(ByteOrder.nativeOrder());

	    vertexFloatBuffer = bb.asFloatBuffer();
	    vertexFloatBuffer.put(vertices);
	    vertexFloatBuffer.position(0);
	    // The mark at 0 lets generateShiftedWave call reset and rewind the buffer after each
	    // rewrite.
	    vertexFloatBuffer.mark();
		
	    int vertexShader = SceneRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
	    int fragmentShader = SceneRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
	    
	    program = GLES20.glCreateProgram();        
	    GLES20.glAttachShader(program, vertexShader);      
	    GLES20.glAttachShader(program, fragmentShader);        
	    GLES20.glLinkProgram(program);	
	}

	public void generateWave(double amplitude){
	     
		 // The first point is pinned at (-1, 0), below the wave's 0.3 baseline, so the strip
		 // starts from there.
		 vertices[0+0] = -1f;
	     vertices[0+1] = 0;
	     vertices[0+2] = 0;
	     
	     for (int i = 1; i < 600; i++) {
	         // x rises by 1/299 per point: i = 299 gives 0 and i = 598 gives 1.
	         vertices[i*3+0] =  -1 + i/299f;
	         // The wave is centred on y = 0.3, and amplitude sets how far it swings from that
	         // line.
	         vertices[i*3+1] = (float) (Math.sin(i * 0.017444444444444446)*amplitude)+0.3f;	         
	         vertices[i*3+2] = 0; // z coordinate
	     }	     

	     for(int i = 0; i<vertices.length; i++){	    	 
	    	 vertexCopy[i]=vertices[i];
	     }	  
	}

	public void generateShiftedWave(double amplitude, int offset){
		 
		 vertices[0+0] = -1f;
	     vertices[0+1] = 0;
	     vertices[0+2] = 0;
	     
	     for (int i = 1; i < 600; i++) {
	         vertices[i*3+0] =  -1 + i/299f;
	         vertices[i*3+1] = (float) (Math.sin((i+offset) * 0.017444444444444446)*amplitude)+0.3f;	         
	         vertices[i*3+2] = 0; // z coordinate
	     }	     
	     
	     for(int i = 0; i<vertices.length; i++){	    	 
	    	 vertexCopy[i]=vertices[i];
	     }
	     
	     // put writes from position 0 and leaves the position at 1800; reset rewinds it to the
	     // mark.
	     vertexFloatBuffer.put(vertices);	      
	     vertexFloatBuffer.reset();
	     this.offset+=step;
	}
	
    public void setColor(float red, float green, float blue, float alpha) {

        // Set the color for drawing.
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public void draw(float[] mvpMatrix) {
    	
        GLES20.glUseProgram(program);
        
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        
        // Stride is 12 bytes, three 4-byte floats per point.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, stride, vertexFloatBuffer);

        colorHandle = GLES20.glGetUniformLocation(program, "vColor");	        
        GLES20.glUniform4fv(colorHandle, 1, color, 0);

        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        SceneRenderer.checkGlError("glGetUniformLocation");

        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        SceneRenderer.checkGlError("glUniformMatrix4fv");
        
        GLES20.glLineWidth(lineWidth);
        GLES20.glBlendColor(1f, 1f, 1f, 1f);

        // Draw the wave as a line strip.
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 600);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        // Rebuilds the wave for the next frame using the current offset, which then advances by
        // step.
        generateShiftedWave(amplitude, this.offset);
    }
}
