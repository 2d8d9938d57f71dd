/*
 * Keeps a 20-row high score table and loads or updates it from an HTTP server, from a line-based
 * socket server on port 7328, or from a local score file, depending on the remote and viaHttp
 * flags. The constructor sets both flags for a URL starting with http and clears remote otherwise.
 * Each row holds a rank in column 0, followed by name, score and country. Socket exchanges follow
 * a fixed order. Handshake obtains the player id, authenticate reopens a connection and sends that
 * id, a command such as gethigh, sethigh or res follows, and logout ends it. In local mode scores
 * and the ScoreTable end up holding the same array.
 */
package com.talvaria.game.highscore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

public class HighscoreClient
{

	/**
	 * connect and authenticate each try maxRetries + 1 times, so zero means a single attempt.
	 */
	private int maxRetries = 0;
	/**
	 * Number of 100 ms sleeps readLine waits for each further byte before it returns the line so
	 * far; 600 allows about 60 seconds.
	 */
	private int readTimeout = 600;
	/**
	 * Byte value that ends a line in readLine; 10 is the newline that sendLine appends.
	 */
	private int terminator = 10;
	
    /**
     * Tables are entryCount rows by columnCount columns, and column 0 always holds the rank, so
     * files and server replies carry only columnCount - 1 = 3 lines per row.
     */
    private int entryCount=20;
    private int columnCount=4;
    /**
     * HighscoreView reads these public column indexes; ScoreTable sorts on its own score column 2,
     * so scoreColumn must stay in step with it.
     */
    public int nameColumn=1;
    public int scoreColumn=2;
    public int countryColumn=3;
    
    private String offlineMessage="no highscoreserver found";
    
    /**
     * Relative to the server host in HTTP mode; in local mode the constructor prefixes it with the
     * folder that holds resources.jar.
     */
    private String scoreFilePath="/scores.dat";
    private String saveScriptPath="/savescore.php";
    
    private File scoreFile=null;
    private ScoreTable table=null;
    
    
	private InputStream is;
	private OutputStream os;
	private String serverHost;
    private int serverPort;
    private long playerId;
    
    private Socket socket;
    
    /**
     * Current table returned to callers; loadScores puts dummyScores here when the socket server
     * cannot be reached.
     */
    private String scores[][];
    private String dummyScores[][];
    
    /**
     * connect clears it when opening the socket fails and sets it again on the next success;
     * HighscoreView reads it to decide whether to post a score.
     */
    public boolean connected = true;
    public boolean remote = true;
    public boolean viaHttp = false;
    /**
     * Announced size and bytes read so far in downloadResource; both are -1 when no download is
     * running.
     */
    public int responseLength = -1;
    public int readCount = -1;
    
	
    /**
     * Fills scores in place from serverHost + scoreFilePath, reading three lines per row in file
     * order and writing the rank into column 0. A failure is printed and keeps the rows read so
     * far, and lines past the end of the stream become null.
     */
    private void loadScoresOverHttp()
    {
        URL url =null;
    	String urlString=this.serverHost + this.scoreFilePath;
		try
        {
		    url = new URL(urlString);
		    InputStreamReader isr=new InputStreamReader(url.openStream());
            BufferedReader in=new BufferedReader(isr);
			
           
            for (int i=0;i<this.entryCount;i++)
			{
			    scores[i][0] = "" + (i + 1);
                for (int j = 1; j < this.columnCount; j++) {
               	 	scores[i][j] = in.readLine();
				}
			}
			
            
            in.close();
            isr.close();
        }
       catch (Throwable e)
        {
             System.out.println(e);
        }
		

	}
	
    
    /**
     * Writes the table's rows as 60 lines, three per row with the rank left out, in the layout
     * readScoreFile reads back and renumbers. The file is opened with append false, so it is
     * replaced.
     */
    private void writeScoreFile()
    {
    	try
        {
    		FileOutputStream fos = new FileOutputStream(scoreFilePath,false);
    		OutputStreamWriter osw = new OutputStreamWriter(fos);
    		// Points scores at the table's array, so both refer to the rows being written.
    		this.scores=this.table.getRows();
            for (int i=0;i<this.entryCount;i++)
              {
                        for (int j = 1; j < this.columnCount; j++) {
                      	  osw.write(scores[i][j] + "\n");
                        }
              }   
            this.table.setRows(this.scores);
            
            osw.close();
            fos.close();
        }
    	
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    
    }
    
    /**
     * Reads the rows into the existing scores array and hands that same array to the table, so
     * table must already exist; loadScores creates it first.
     */
    private void readScoreFile()
    {
    	try
        {
    		FileReader fr = new FileReader(scoreFile);
    		  BufferedReader br = new BufferedReader(fr);	
            
            for (int i=0;i<this.entryCount;i++)
              {
        	      scores[i][0] = "" + (i + 1);
                   for (int j = 1; j < this.columnCount; j++) {
                	 scores[i][j] = br.readLine();
                   }
              }
            this.table.setRows(this.scores);
            br.close();
            fr.close();
        }
    	
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * communicates with the highscore sever to 
     * receive the highscores
     */
    private String[][] fetchHighscores()
    {
        String[][] highs=new String[this.entryCount][this.columnCount];
        sendLine("gethigh");
        for (int i=0;i<this.entryCount;i++)
        {
            highs[i][0]="" + (i+1);
            for (int j=1;j<this.columnCount;j++)
            {
                try
                {
                		// Waits up to one second for each cell. A cell with no data by then
                		// becomes "0" and a read exception leaves it empty, so a full 20 by 4
                		// table is always returned.
                		long breakat= System.currentTimeMillis() + 1000;
                		while ((is.available() <= 0) && (breakat >= System.currentTimeMillis()))
                			{
                		
                			}
                		if (is.available() <= 0)
	                		{
                			highs[i][j]="0";
	                		}
	                	else
	                	{
	                		highs[i][j]=readLine();
	                	}
                	} catch (Exception e) {
                		highs[i][j]="";
                		e.printStackTrace();
                	}
                
            }
        }
        return highs;
    }
	
	
	/**
	 * opens a connection to a highscore server.
	 */
    private boolean connect(){
    	int tries = 0;
   		do
    		{
		    	try {
		    			tries++;
		        		// connected is set before each attempt and cleared in the catch, so after
		        		// the loop it reports the last try.
		        		connected = true;
		        		socket = new Socket(serverHost, this.serverPort);
		        		is = socket.getInputStream();
		        		os = socket.getOutputStream();
		        		} 
		    	        catch (Exception e)
		    	        	{
		    		      	System.out.println("ServerConnection failed (trial no.:" + tries + ")");
		    		      	
		    				connected=false;
		    	        	}	
    		} while (!connected && (tries <=  this.maxRetries));
    		
    		return connected;
    }
    
    /**
     *  Creates a new HighscoreClient
     * @param url The highscore server url, or a path containing resources.jar
     * 				whose folder holds the local score file.
     */
    public HighscoreClient(String url){
    	// For an http URL only the host is kept and the URL's path is dropped, so scores.dat and
    	// savescore.php are requested from the server root.
    	if (url.startsWith("http"))
    	{
    		remote = true;
    		try{
    		URL tmp=new URL(url);
    		
    		this.serverHost=tmp.getHost();
    		}
    		catch (Exception e){
    			e.printStackTrace();
    		}
    		
    		viaHttp = true;
    		this.serverHost="http://" + this.serverHost;
    		
    	}
    	else
    	{
    		// The path must contain resources.jar; everything before it is kept, so
    		// "/games/resources.jar" gives "/games//scores.dat".
    		this.scoreFilePath=
    				url.substring(0,url.indexOf("resources.jar"))
    				+ this.scoreFilePath;
    		
    		// The "file:/" prefix is cut only when it starts at index 0 or 1, and substring(6)
    		// then removes the first six characters.
    		int prefixAt=this.scoreFilePath.indexOf("file:/");
    		if ((prefixAt != -1) && (prefixAt <= 1))
    			this.scoreFilePath=this.scoreFilePath.substring(6);
    		
    		remote = false;
    		scoreFile=new File(this.scoreFilePath);
    	}
    	    	
        // Set in both modes but only used by connect.
        this.serverPort=7328;
		
		/* generates the list of dummy-scores shown when no scores can be loaded */
		
		this.dummyScores=new String[this.entryCount][this.columnCount];
		this.scores=new String[this.entryCount][this.columnCount];
		// Dummy rows have rank ".", score "0", a name that is offlineMessage when remote or a
		// blank placeholder when local, and "." elsewhere. The "0" keeps them parseable by
		// ScoreTable.sortByScore and by HighscoreView's comparison.
		for (int i=0;i<this.entryCount;i++)
		{
			this.dummyScores[i][0] = ".";		
			for (int j=1;j<this.columnCount;j++)
			{
				if (j == this.scoreColumn)
				{
					this.dummyScores[i][j] = "0";					
				} else if (j == this.nameColumn)
				{
					if (remote)
						{
							this.dummyScores[i][j] = this.offlineMessage;
						}
					else
						this.dummyScores[i][j]=" _ _ _ _ _ _ _ ";
				} else
				{
					this.dummyScores[i][j] = ".";
				}				
			} 
		}
		
		// Loading runs inside the constructor, so in socket mode construction waits until the
		// server answers or a connection attempt fails.
		loadScores();
    }
    
    /**
     * Reads socket bytes up to terminator and returns them one char per byte, without the
     * terminator; "ok\n" yields "ok". It spins until a first byte arrives, then waits up to
     * readTimeout sleeps for each further byte. Exceptions are printed and the partial line is
     * returned.
     */
    private String readLine()
    {
    	StringBuffer line=new StringBuffer();
    	
    	int nextByte;
    	int sleeps =0;
    	try{

    	    while(is.available() <=0)
		    { 
		        /* nothing */
		    }
		    		    
		    nextByte = is.read();
   	    
		    do 
		    { 
		    	line.append((char)nextByte);
		    	sleeps=0;
		    	while (this.is.available()<=0)
		    	{
		    		Thread.sleep(100);					    	      
		    		if (sleeps>readTimeout)
		    		{
		    			System.out.println("!! BROCKEN PIPE !!");
		    			break;
		    		}
		    		sleeps++;	
		    	}
		    }
		    // A timeout ends the line before read could block again.
		    while ((sleeps <=readTimeout) && ((nextByte = is.read()) != terminator)); 
		   
   		} catch (Exception e) { 
		   e.printStackTrace(); 
		} 
		
    	return line.toString();
    }
    
    /**
     * fromServer chooses between reloading and returning the cached table; a local reload rereads
     * the score file. In socket mode a failed authenticate leaves the previous scores.
     */
    public String[][] getScores(boolean fromServer)
    {
   		if (remote){
	    	if (viaHttp)
	    		{
	    			if(fromServer) loadScoresOverHttp();
	    		}
	    	else
	    	{
	    		if (fromServer)
	    			{
			    		if (authenticate())
			    		{
			    			this.scores=fetchHighscores();
			    			logout();
			    		}
	    			}	
	    	}
	    	}
	    	else
	    	{
	    		if(fromServer) 
	    			{
	    				
	    				readScoreFile();
	    				scores=table.getRows();
	    			}
	    		else
	    			scores=table.getRows();
	    		
	    	}
        return scores;
    }
    
    public int getReadCount() {
    	return readCount;
    }
    
    /**
     * Sends the score as a GET request to the save script, with score holding name, score and
     * country in that order. The response is closed unread and failures are only printed, so the
     * caller learns nothing about the outcome.
     */
    private void submitScoreHttp(String[] score)
    {
    	URL url =null;
        DataInputStream in = null;
    	// Name, score and country are url-encoded.
    	String urlString=this.serverHost + this.saveScriptPath
    				+ "?name=" + encodeParameter(score[0])
    				+ "&score=" + encodeParameter(score[1])
    				+ "&country=" + encodeParameter(score[2]);
    	try
        {
		    url = new URL(urlString);
            in = new DataInputStream(url.openStream());
            in.close();
        }
       catch (Throwable e)
        {
             System.out.println(e);
        }
        
    }
    
    /**
     * url-encodes a query parameter value; null stays null.
     */
    private static String encodeParameter(String value)
    {
    	if (value == null)
    		return null;
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return value;
    	}
    }
    
    /**
     * Posts a row over an authenticated connection: sethigh must get a reply starting with ok,
     * then the fields go as one block and need a second ok. ["Ann","500","DE"] is sent as
     * "Ann\n500\nDE\n", and sendLine adds nothing because the block already ends in a newline.
     */
    private boolean submitHighscore(String[] score)
    {
    	boolean success=false;
    	String line=score[0] + "\n";
    	for (int i=1;i<score.length;i++)
    		line=line + score[i] + "\n";
    	sendLine("sethigh");
    	String result=readLine().toLowerCase();
    	if (result.startsWith("ok"))
    	{
    		sendLine(line);
    		result=readLine().toLowerCase();
    		if (result.startsWith("ok"))
    		{
    			success=true;
    		}
    	}
    	
    	return success;
    }
		
    /**
     * closes a connection to the currently connected score server.
     */
    private void disconnect(){
    	try{
        	is.close();
        	os.close();
    	} 
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * sends a single String over the connection,
     * appending a line break if it has none.
     * @param msg
     */
    private void sendLine(String msg)
    {
        if (!msg.endsWith("\n"))
            msg = msg + "\n"; 
    
        // Encoded with the platform default charset.
        byte bmsg[] = msg.getBytes();       
               
        try {
			os.write(bmsg);
			os.flush();
        } catch (IOException e) {
			e.printStackTrace();
        }
    }
    
    public int getResponseLength() {
    	return responseLength;
    }
    
    /**
     * Fetches a resource by id: handshake, authenticate, send res and expect exactly "ok", send
     * the id, then read a decimal length or "err". Returns null in local mode, when a step fails,
     * or when the length is err or outside 0 to Integer.MAX_VALUE. After a successful authenticate
     * the connection is always closed with logout.
     */
    public byte[] downloadResource(String resID) {
    	byte[] buffer = null;
    	int avail = 0;
    	
    	if (remote && handshake()) {
	    	if(authenticate()) {
	    		sendLine("res");
	    		if(readLine().equals("ok")) {
	    			sendLine(resID);
	    			String response = readLine();
	    			long announced = response.equals("err") ? -1 : Long.parseLong(response);
	    			if(announced >= 0 && announced <= Integer.MAX_VALUE) {
	    				responseLength = (int)announced;
	    				// grows with the bytes actually received instead of the announced size
	    				ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(responseLength, 1024));
	    		    	try {
		    		    	readCount = 0;  
		    		    	while(readCount < responseLength) {
		    		    		if((is.available() <= 0) || (avail >= 1024)){	// pause when no data is waiting, and every 1024 bytes
		    		    			avail = 0;
		    		    			Thread.sleep(20);
		    		    		}
		    		    		avail++;
		    		    	    int b = is.read();
		    		    	    if(b < 0) {
		    		    	    	// unexpected EOF! the position stays zero-filled
		    		    	    	received.write(0);
		    		    	    }
		    		    	    else received.write(b);
		    		    	    readCount++;
		    		    	}
	    		    	} catch (Exception e) {
	    		    		System.out.println(e);
	    		    	}
	    		    	// After an exception the array holds only the bytes received so far, so it
	    		    	// can be shorter than responseLength.
	    		    	buffer = received.toByteArray();
	    			}
	    		}
	    		logout();
	    	}
    	}
    	// Both progress fields return to -1 whatever the outcome.
    	readCount = -1;
    	responseLength = -1;
    	return buffer;
    }
    
    /**
     * Opens a short connection to learn the player id. It needs a greeting starting with helo,
     * sends id, reads the reply, says bye, closes, and parses the reply into playerId for
     * authenticate to send.
     */
    private boolean handshake()
    {
    	boolean success = false;
    	String msg = "";
    	
    	if (connect()) {
	        if (readLine().toLowerCase().startsWith("helo"))
	        {
	        	sendLine("id");
	        	msg = readLine();
		        sendLine("bye");
	        	disconnect();
	        	playerId = Long.parseLong(msg);
	        	success = true;
	        }
	        else disconnect();
    	}
    	return success;
    }
    
    /**
     * On success the connection stays open, and the caller sends its command and ends with logout.
     */
    private boolean authenticate()
    {
    	boolean success = false;
    	int tries = 0;
    	
    	// Repeats the whole exchange until authenticated, a connection attempt fails, or maxRetries
    	// rejected attempts have been retried; the socket of a rejected attempt is closed.
    	do
    	{
    		tries++;
	        if (connect()) {
		        if (readLine().toLowerCase().startsWith("helo"))
		        {
	        		sendLine("auth");
	    	        if (readLine().toLowerCase().startsWith("ok"))
	    	        {	
	        			sendLine("" + playerId);
	        			if (readLine().toLowerCase().startsWith("ok"))
	        			{
	        				success = true;
	        			}
	        			
	        		}
		        }
		        if (!success) disconnect();
	       }
    	}
	    while (!success && connected && (tries <= this.maxRetries));
	        
        
        return success;
    }
    
        
    
    /**
     * Called after every successful authenticate, this sends bye and then closes the streams.
     */
    private void logout()
    {
        sendLine("bye");
    	disconnect();
    }
    
    private void loadScores()
    {
    	if (remote) {
    		if (viaHttp)     
    			{
    			loadScoresOverHttp();
    			}
		        else
		        {
		        	// playerId starts at -1 and handshake repeats until it yields an id or a
		        	// connection attempt fails.
		        	playerId = -1;
		        	while(!handshake() && this.connected){ /* wait */ }
		    		// Without a connection, or if authentication fails, the dummy rows become the
		    		// table.
		    		if ((this.connected) && (authenticate())) {
		    			this.scores=fetchHighscores();
		    			logout();
		    		} else this.scores = this.dummyScores;
		    	}
    	}
    	else 
    	{

    		// The table is created before readScoreFile stores rows into it; a missing file is
    		// created from the dummy rows.
    		if (scoreFile.exists())
    		{
    		  table=new ScoreTable();
    		  readScoreFile();
    		}
    		else
    		{
    			table=new ScoreTable();
    			table.setRows(this.dummyScores);
    			writeScoreFile();
    		}
    	}
    }
    
    /**
     * adds a new score to the high score table.
     * @param score new high score entry to post.
     */
    public String[][] addScore(String[] score)
    {
        // score is name, score and country without a rank. HTTP mode submits and reloads, socket
        // mode posts and refetches in one session, and local mode overwrites the last row,
        // re-sorts and rewrites the file whatever the score. If socket authentication fails, the
        // returned scores are unchanged.
        if(remote) {
            if(this.viaHttp)
                {
                    submitScoreHttp(score);
                    loadScoresOverHttp();
                }
	    		else
	    		{
	    			
	    			if(authenticate()){
	    				submitHighscore(score);
	    				this.scores=fetchHighscores();
	    				logout();
	    			}
	    			
	    		}
        }
        else
        {
            table.addRow(score);
            writeScoreFile();
            this.scores=table.getRows();
        }
        
        return scores;
    }
    
    public void checkConnection() {
    	// Only socket mode does a handshake here, refreshing connected and playerId; in other
    	// modes connected keeps its value.
    	if (remote && !viaHttp)
			handshake();		
    }
    
}
