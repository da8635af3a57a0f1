/*
 * Serializes typed values to a file, an in-memory byte buffer or caller-supplied streams, and
 * reads them back through the same calls. Each ByteFile is fixed at construction to one stream
 * kind and to either write or read mode. Every readWrite overload funnels into rw, which either
 * writes a ByteObject's encoded bytes or rebuilds that ByteObject from a type byte, an optional
 * 4-byte length and a payload. Because nothing else marks field boundaries, a reader must issue
 * the same overload sequence as the writer, as test and main show.
 */
package com.jalrator.rfidlib.bytes;

import com.jalrator.rfidlib.comm.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

// 字节对象读写器
// 1. 文件流
// 2. 字节数组流
// 3. 用户定义的数据流
//
// 包含两种操作模式
// 1. 写模式
// 2, 读模式
//
public class ByteFile 
{
	//for debug
	private final static boolean DEBUG = false;
	//定义流类型
	private static final int STREAM_TYPE_FILE = 0;  //文件流
	private static final int STREAM_TYPE_BYTE = 1;  //字节流
	private static final int STREAM_TYPE_USER = 2;  //用户定义对象流
	private static final int STREAM_TYPE_MAX = 3;   //定义流的最大类型
	/**
	 * Set once by the constructor and never changed; rw uses it to pick which of the three stream
	 * pairs below to use.
	 */
	private int streamType;
	private File file;
	private FileOutputStream fos;
	private FileInputStream fis;
	private ByteArrayOutputStream bos;
	private ByteArrayInputStream bis;
	private OutputStream xos;
	private InputStream xis;
	/**
	 * Fixed per instance, so one ByteFile never mixes writes and reads; the readWrite overloads
	 * use it to decide the direction of every call.
	 */
	private boolean write;

	/**
	 * Renders each byte as two lowercase hex digits plus a comma, so {1, -1} gives "01,ff,".
	 */
	public static String dump(byte[] array)
	{
		StringBuilder sb = new StringBuilder();
		for(byte data : array){
			sb.append(String.format("%02x,",data));
		}
		return sb.toString();
	}

	//参数1:文件路径
	//参数2:是否写模式
	public ByteFile(String filePath,boolean write)
	{
		// Nothing is opened here; open must succeed before any readWrite, or rw finds fis and fos
		// still null.
		this.file = new File(filePath);
		this.write = write;
		this.streamType = STREAM_TYPE_FILE;
	}
	//字节缓冲区读写
	public ByteFile(byte[] data,int size,boolean write)
	{
		this.write = write;
		if(write){
			// In write mode data is not used and size is only the starting capacity, since the
			// buffer grows as objects are written.
			this.bos = new ByteArrayOutputStream(size);
		}
		else{
			this.bis = new ByteArrayInputStream(data,0,size);//从pos0开始，获取SIZE大小的缓冲区
		}
		this.streamType = STREAM_TYPE_BYTE;		
	}
	//从字节数组反序列化
	public ByteFile(byte[] data)
	{
		this.write = false;
		// Read mode over the whole array; no open call is needed for byte streams.
		this.bis = new ByteArrayInputStream(data);
		this.streamType = STREAM_TYPE_BYTE;		
	}

	/**
	 * Only the stream matching write is used by rw; open and close leave both alone, so the caller
	 * closes them.
	 */
	public ByteFile(InputStream is,OutputStream os,boolean write)
	{
		this.write = write;
		this.xis = is;
		this.xos = os;
		this.streamType = STREAM_TYPE_USER;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		close();		
	}

	/**
	 * Only the file kind acquires a stream here, and a missing or unopenable file returns false;
	 * byte and user kinds return true at once.
	 */
	public synchronized boolean open()
	{
		if(streamType == STREAM_TYPE_FILE)
		{
			if(write){
				try{
					fos = new FileOutputStream(file);
				}catch(FileNotFoundException e){
					e.printStackTrace();
					return false;
				}
			}
			else{
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}				
			}
		}
		return true;
	}
	
	/**
	 * Flushes and closes only the file streams and nulls them, so a second close, including the
	 * one from finalize, does nothing.
	 */
	public synchronized void close()
	{
		if(fos != null){
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos = null;
		}
		if(fis != null){
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fis = null;
		}
	}
	
	public boolean isWrite(){
		return this.write;
	}

	/**
	 * Synchronized with open and close, so one stream sees whole objects rather than interleaved
	 * fragments.
	 */
	private synchronized ByteObject rw(ByteObject object)
	{
		byte[] byteType = new byte[1];
		byte[] byteLen = new byte[4];
		byte[] byteData = null;
		// Payload length when the object has no length field: the encoded size minus its one type
		// byte.
		int objectSize = object.getSize() - 1;
		//选择读写对象
		InputStream is;
		OutputStream os;
		if(streamType == STREAM_TYPE_FILE){
			is = fis;
			os = fos;
		}
		else if(streamType == STREAM_TYPE_BYTE){
			is = bis;
			os = bos;
		}
		else if(streamType == STREAM_TYPE_USER){
			is = xis;
			os = xos;
		}
		else{
			return object;
		}
		//开始读写操作
		if(write)
		{
			// Write mode sends the object's full encoding in one call; any length field comes from
			// toBytes.
			try {
				os.write(object.toBytes());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		else //读模式
		{
			try {
				//读出类型字段
				is.read(byteType);
				// Objects that need a size carry a 4-byte length after the type byte, which
				// replaces the size derived above.
				if(object.isNeedSize()){
					// The length may arrive in pieces, like the data below.
					byteLen = readBytes(is, 4);
					if(byteLen.length < 4){
						System.err.println("错误:读取空间不够!");
						return object;
					}
					// The decoded value becomes the payload length; with a length of 5 the next
					// step reads exactly five bytes.
					objectSize = ByteObject.bytesToInt(byteLen, 0);
				}
				else{
					byteLen = null;
				}
				//读出数据内容
				if(objectSize > 0){
					// A short result means the stream ended early; the object is then returned
					// without fromBytes being called.
					byteData = readBytes(is, objectSize);
					if(byteData.length < objectSize){
						System.err.println("错误:读取空间不够!");
						return object;
					}
				}
				else{
					byteData = null;
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}			
			//还原字节数组
			byte[] bytesToMix = ByteObject.bytesToMix(byteType,byteLen,byteData);
			//反序列化
			if(bytesToMix.length > 0){
				// The type byte, the length bytes when present and the payload are rejoined into
				// one array so fromBytes parses the same layout toBytes produced.
				object.fromBytes(bytesToMix, 0);
			}
			else{
				System.err.println("错误:读取空间不够!");
			}
		}
		//返回缓冲区数据
		return object;		
	}

	//按实际到达的数据分块读取,最多读取size字节
	private static byte[] readBytes(InputStream is, int size) throws IOException
	{
		// Reads in at most 8192-byte pieces: for size 10000 the first read asks for up to 8192 and
		// later reads for the remaining 1808, looping while the stream returns fewer.
		int chunk = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = size;
		while(remaining > 0){
			int n = is.read(buffer, 0, Math.min(remaining, buffer.length));
			// End of stream stops the loop, so the caller detects truncation by a result shorter
			// than size.
			if(n < 0){
				break;
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Each readWrite writes n in write mode and returns the value read in read mode, with n then
	 * supplying only the type. A reader must call the same overloads in the same order as the
	 * writer. An I/O error of the stream is thrown as UncheckedIOException.
	 */
	public boolean readWrite(boolean n){
		ByteObject obj = rw(new ByteObject(n));
		// A type mismatch is only logged; the value is still returned.
		if(!obj.checkType(n)){System.err.println("类型错误(BOOL:" + obj.getType() + ")");}
		return obj.getBool();
	}

	public byte readWrite(byte n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(BYTE:" + obj.getType() + ")");}
		return obj.getByte();
	}

	public char readWrite(char n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(CHAR:" + obj.getType() + ")");}
		return obj.getChar();
	}

	public short readWrite(short n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(SHORT:" + obj.getType() + ")");}
		return obj.getShort();
	}

	public int readWrite(int n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(INT:" + obj.getType() + ")");}
		return obj.getInt();
	}

	public long readWrite(long n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(LONG:" + obj.getType() + ")");}
		return obj.getLong();
	}

	public float readWrite(float n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(FLOAT:" + obj.getType() + ")");}
		return obj.getFloat();
	}

	public double readWrite(double n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(DOUBLE:" + obj.getType() + ")");}
		return obj.getDouble();
	}

	public String readWrite(String n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(STRING:" + obj.getType() + ")");}
		return obj.getString();
	}

	public byte[] readWrite(byte[] n){
		ByteObject obj = rw(new ByteObject(n));
		if(!obj.checkType(n)){System.err.println("类型错误(ARRAY:" + obj.getType() + ")");}
		return obj.getByteArray();
	}
	//直接使用该对象来进行缓冲区收发及数据处理
	public ByteObject readWrite(ByteObject n){
		// Returns the whole ByteObject instead of one typed value, for callers that handle the
		// object themselves.
		return rw(new ByteObject(n));
	}
	//接口实现
	public void readWrite(IByteReadWrite n)
	{
		if(n != null){
			// Hands this ByteFile to the object so it can call readWrite for its own fields, in
			// the same mode and stream.
			n.OnReadWrite(this);
		}
		else{
			System.err.println("错误:读写对象为空!");
		}
	}
	//对象操作
	public int readWrite(List<IByteReadWrite> list){
		if(list != null){
			int sz = list.size();
			// Elements are processed in list order, so a reader's list must hold matching objects
			// in the writer's order.
			for(IByteReadWrite e : list) e.OnReadWrite(this);
			return sz;
		}else{
			System.err.println("读写对象为空!");
			return 0;
		}
	}

	public byte[] getWriteBuffer()
	{
		// Only a byte-buffer ByteFile built in write mode has bos set; every other stream kind
		// returns null.
		if(streamType == STREAM_TYPE_BYTE)
		{
			return bos.toByteArray();
		}
		return null;
	}

	public void attachSetting(Context context,boolean write)
	{
		
	}
	
	//主函数
	public static void main(String[] argv)
	{
		// Writes test.bin and then reads it back with the same test sequence, so each printed pair
		// should match.
		ByteFile wrFile = new ByteFile("test.bin",true);
		if(wrFile.open())
		{
			test(wrFile);
			wrFile.close();
		}
		ByteFile rdFile = new ByteFile("test.bin",false);
		if(rdFile.open())
		{
			test(rdFile);
			rdFile.close();
		}
	}
	//测试接口
	public static void test(ByteFile bf)
	{
		// In read mode these values only select the overload and expected type; the printed x
		// values come from the file.
		boolean a1 = true;
		byte a2 = 0x02;
		char a3 = 3;
		short a4 = 4;
		int a5 = 5;
		long a6 = 6;
		float a7 = 7;
		double a8 = 8;
		String a9 = "Mira";
		//执行读写操作,不论怎么做，这个顺序需要一致
		boolean xa1 = bf.readWrite(a1);
		byte xa2 = bf.readWrite(a2);
		char xa3 = bf.readWrite(a3);
		short xa4 = bf.readWrite(a4);
		int xa5 = bf.readWrite(a5);
		long xa6 = bf.readWrite(a6);
		float xa7 = bf.readWrite(a7);
		double xa8 = bf.readWrite(a8);
		String xa9 = bf.readWrite(a9);
		//数据转出
		System.out.println("a1:" + a1 + "," + xa1);
		System.out.println("a2:" + a2 + "," + xa2);
		System.out.println("a3:" + a3 + "," + xa3);
		System.out.println("a4:" + a4 + "," + xa4);
		System.out.println("a5:" + a5 + "," + xa5);
		System.out.println("a6:" + a6 + "," + xa6);
		System.out.println("a7:" + a7 + "," + xa7);
		System.out.println("a8:" + a8 + "," + xa8);
		System.out.println("a9:" + a9 + "," + xa9);		
	}	
}
