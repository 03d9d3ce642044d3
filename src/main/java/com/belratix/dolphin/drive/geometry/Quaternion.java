/*
 * Stores a rotation as a quaternion built from an axis and an angle in degrees, combines rotations
 * by multiplication, and turns the result into a 4x4 matrix. applyToWorld multiplies that matrix
 * onto the current OpenGL matrix through GLWrapper. create normalizes after each build, so
 * createMatrix, whose formula holds for unit quaternions, receives a unit quaternion from it.
 */
package com.belratix.dolphin.drive.geometry;

import com.belratix.dolphin.drive.GLWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * <code>Quaternion</code> is used for complex rotations
 */
class Quaternion 
{
	public float x, y, z, w;
	
	/**
	 * The default is the identity rotation: zero vector part and w of 1.
	 */
	public Quaternion() 
	{
		this.x = 0.0f;
		this.y = 0.0f;
		this.z = 0.0f;
		this.w = 1.0f;
	}

	/**
	 * Expects at least four entries in the order x, y, z, degrees; fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Quaternion (float[] angleList)
	{
		this.create(angleList);
	}
	
	public void create(float x, float y, float z, float degrees)
	{   
        // Example: axis (0,0,1) with 90 degrees gives angle pi/2, then w = cos(pi/4), about
        // 0.7071, and z = sin(pi/4), about 0.7071.
        double angle = degrees / 180.0 * 3.141592653589793; 
        double result = Math.sin(angle / 2.0f); 

        this.w  = (float)Math.cos(angle / 2.0f); 
        this.x = (float)(x * result);
        this.y = (float)(y * result);
        this.z = (float)(z * result); 
        
        this.normalize();
	}
	
	public void create(float[] angleList) 
	{
		this.create(angleList[0], angleList[1], angleList[2], angleList[3]);
	}

	public float getLength()
	{
		return (float)Math.sqrt(x*x + y*y + z*z + w*w);
	}
	
	public void normalize()
	{
		float length = this.getLength();
		
		// A zero quaternion is left unchanged instead of being divided by zero.
		if(length != 0)
		{
			this.x /= length;
			this.y /= length;
			this.z /= length;
			this.w /= length;
		}
	}
	
	public void conjugate()
	{
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}
	
	public void multiply(Quaternion q1, Quaternion q2)
	{
		// The product is built in a temporary first, so this may also be passed as q1 or q2
		// without its inputs being overwritten mid-calculation.
		Quaternion q3 = new Quaternion();
		
		q3.x =   q1.w * q2.x + q1.x * q2.w + q1.y * q2.z - q1.z * q2.y;
		q3.y =   q1.w * q2.y - q1.x * q2.z + q1.y * q2.w + q1.z * q2.x;
		q3.z =   q1.w * q2.z + q1.x * q2.y - q1.y * q2.x + q1.z * q2.w;
		q3.w =   q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;
		
		this.x = q3.x;
		this.y = q3.y;
		this.z = q3.z;
		this.w = q3.w;
	}
	
	public Matrix4x4 createMatrix()
	{
		Matrix4x4 m = new Matrix4x4();
		
		float xx, xy, xz, yy, yz, zz, wx, wy, wz;
		
		// The doubled components fold the factor of 2 in the rotation formula into each product.
		float x2 = this.x + this.x;
		float y2 = this.y + this.y;
		float z2 = this.z + this.z;
		
		xx = this.x * x2;   xy = this.x * y2;   xz = this.x * z2;
		yy = this.y * y2;   yz = this.y * z2;   zz = this.z * z2;
		wx = this.w * x2;   wy = this.w * y2;   wz = this.w * z2;
		
		// The rotation fills data 0 to 10 by rows of four; the last row and column are set to the
		// identity so there is no translation.
		m.data[0] = 1.0f - (yy + zz);
		m.data[1] = xy - wz;
		m.data[2] = xz + wy;
		m.data[3] = 0.0f;
		
		m.data[4] = xy + wz;
		m.data[5] = 1.0f - (xx + zz);
		m.data[6] = yz - wx;
		m.data[7] = 0.0f;
		
		m.data[8] = xz - wy;
		m.data[9] = yz + wx;
		m.data[10] = 1.0f - (xx + yy);
		m.data[11] = 0.0f;
		
		m.data[12] = 0.0f;
		m.data[13] = 0.0f;
		m.data[14] = 0.0f;
		m.data[15] = 1.0f;
		
		return m;
	}
	
	public void applyToWorld()
	{
		Matrix4x4 m = this.createMatrix();
		
		// Four bytes per float, in native byte order, in a direct buffer for the GL binding.
		ByteBuffer theBytes = ByteBuffer.allocateDirect(m.data.length * 4);
		theBytes.order(ByteOrder.nativeOrder());
		FloatBuffer theFloats = theBytes.asFloatBuffer();
		theFloats.put(m.data);
		// flip sets the position back to 0 so the GL call reads all 16 values from the start.
		theFloats.flip();
		
		GLWrapper.gl.glMultMatrixf(theFloats);		
	}
}
