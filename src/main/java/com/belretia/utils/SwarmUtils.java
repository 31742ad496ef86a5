/*
 * Tracks eleven achievements locally, stores them as a signed status string in shared preferences,
 * and pushes them to Swarm when possible. initLocalAchievements loads the prefs and status; every
 * detect method does nothing until it has run. Each detect method marks newly earned entries and
 * then calls saveAchievementsToPrefs. That method promotes entries Swarm already reports as
 * unlocked, writes the string if anything changed, and retries unlocking pending ones through
 * unlockPendingAchievements. The achievement map comes from initSwarmAchievements; while it is
 * null, nothing is promoted or sent.
 */
package com.belretia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmAchievement;

import java.util.Map;

public class SwarmUtils {
	
	public static SharedPreferences achPrefs;
	
	/**
	 * Index i here matches achStatus[i] and the status character at position i. The values are
	 * keys into achMap.
	 */
	public final static int ACH_IDS[] = {
           953,
           954,
           955,
           956,
           957,
           958,
           959,
           960,
           961,
           962,
           963,
	};

	public static Map<Integer, SwarmAchievement> achMap;
	
	/**
	 * Each entry is 0 (not earned), 1 (earned locally, not yet confirmed on Swarm) or 2 (confirmed
	 * unlocked on Swarm). achDirty marks unsaved changes.
	 */
	private static int[] achStatus = new int[ACH_IDS.length];
	private static boolean achDirty = false;
	
	public static synchronized void initLocalAchievements(Context con){
		achPrefs = con.getSharedPreferences("GameScores", Context.MODE_PRIVATE);
		
		// A missing or tampered string verifies as empty. Entries beyond the string's length keep
		// their current values, and characters other than 1 or 2 load as 0. For example, "120"
		// gives statuses 1, 2, 0 for the first three entries.
		String achListUnsigned = Security.getStringFromMD5("secachievement", achPrefs.getString("secachievement","")); 
		
		for(int i=0; i<ACH_IDS.length; i++){
			if(i<achListUnsigned.length())
				achStatus[i]=
					achListUnsigned.charAt(i)=='1'?
							1
							:achListUnsigned.charAt(i)=='2'?
									2
									:0;
		}
	}
	 
	public static synchronized void initSwarmAchievements(Map<Integer, SwarmAchievement> achievementMap){
		achMap = achievementMap;
	}
	
	public static void unlockPendingAchievements(){
		if(	achMap!=null && 
				Swarm.isOnline() &&
				Swarm.isInitialized() &&
				Swarm.isLoggedIn()){
			SwarmAchievement achievement;
			for(int i=0; i<ACH_IDS.length; i++){
				if(achStatus[i]==1){
					// achMap is a public static field, so it is checked again before each lookup.
					if(achMap == null)
						return;
					achievement = achMap.get(ACH_IDS[i]);
					if(achievement!=null && !achievement.unlocked){
						achievement.unlock();
					}
				}
			}
		}
	}
	
	/**
	 * A status of 1 becomes 2 only after Swarm reports the achievement unlocked, so confirmation
	 * lands on a later save. Still-pending entries trigger a new unlock attempt.
	 */
	private static synchronized void saveAchievementsToPrefs(){
		if(achPrefs!=null){
			boolean achUnlocked = false;
			SwarmAchievement achievement;
			StringBuilder achListUnsigned = new StringBuilder();
			
			for(int i=0; i<ACH_IDS.length; i++){
				if(achStatus[i]==1 && achMap!=null){ 
					achievement = achMap.get(ACH_IDS[i]);
					if(achievement != null && achievement.unlocked){
						achStatus[i]=2;
						achDirty = true;
					}
				}
					
				if(achStatus[i]==1)
					achUnlocked =true; 
				
				achListUnsigned.append(achStatus[i]);
			}
			
			if(achDirty){				
				SharedPreferences.Editor editor = achPrefs.edit();
				// The string holds one digit per achievement, for example "10200000000", and is
				// signed with the device ID.
				editor.putString("secachievement", Security.getMD5ForString("secachievement", achListUnsigned.toString()));
				editor.commit();
				achDirty = false;
			}
			
			if(achUnlocked)
				unlockPendingAchievements();
		}
	}	
	
	public static void detectScoresAchievement(){
		if(achPrefs!=null){
			// Missing or invalid scores read as 0, which fails every threshold below.
			int scoreClassicIC = Security.getQuantityFromMD5("secscore75", achPrefs.getString("secscore75", ""));
			int scoreClassicJL = Security.getQuantityFromMD5("secscore77", achPrefs.getString("secscore77", ""));
			int scoreClassicSZ = Security.getQuantityFromMD5("secscore79", achPrefs.getString("secscore79", ""));
			int scoreClassicTT = Security.getQuantityFromMD5("secscore711",achPrefs.getString("secscore711", "")); 
			int scoreNetworkIC = Security.getQuantityFromMD5("secscore45", achPrefs.getString("secscore45", ""));
			int scoreNetworkJL = Security.getQuantityFromMD5("secscore47", achPrefs.getString("secscore47", ""));
			int scoreNetworkSZ = Security.getQuantityFromMD5("secscore49", achPrefs.getString("secscore49", ""));
			int scoreNetworkTT = Security.getQuantityFromMD5("secscore411",achPrefs.getString("secscore411", "")); 
			int scoreSerialIC = Security.getQuantityFromMD5("secscore55", achPrefs.getString("secscore55", ""));
			int scoreSerialJL = Security.getQuantityFromMD5("secscore57", achPrefs.getString("secscore57", ""));
			int scoreSerialSZ = Security.getQuantityFromMD5("secscore59", achPrefs.getString("secscore59", ""));
			int scoreSerialTT = Security.getQuantityFromMD5("secscore511",achPrefs.getString("secscore511", "")); 
			int scoreChallengeIC = Security.getQuantityFromMD5("secscore65", achPrefs.getString("secscore65", ""));
			int scoreChallengeJL = Security.getQuantityFromMD5("secscore67", achPrefs.getString("secscore67", ""));
			int scoreChallengeSZ = Security.getQuantityFromMD5("secscore69", achPrefs.getString("secscore69", ""));
			int scoreChallengeTT = Security.getQuantityFromMD5("secscore611",achPrefs.getString("secscore611", ""));
			
			// Earned when each of the IC, JL, SZ and TT columns reaches 100 in at least one mode.
			if(achStatus[0]==0 && 
					(	scoreClassicIC>=100 ||
						scoreNetworkIC>=100 ||
						scoreSerialIC>=100 ||
						scoreChallengeIC>=100 ) && 
					(	scoreClassicJL>=100 ||
						scoreNetworkJL>=100 ||
						scoreSerialJL>=100 ||
						scoreChallengeJL>=100 ) &&
					(	scoreClassicSZ>=100 ||
						scoreNetworkSZ>=100 ||
						scoreSerialSZ>=100 ||
						scoreChallengeSZ>=100 ) &&
					(	scoreClassicTT>=100 ||
						scoreNetworkTT>=100 ||
						scoreSerialTT>=100 ||
						scoreChallengeTT>=100 )
				){
				achStatus[0] = 1;
				achDirty = true;
			}
			
			// Earned when each mode reaches 100 in at least one column.
			if(achStatus[1]==0 &&
					(	scoreClassicIC>=100 ||
						scoreClassicJL>=100 ||
						scoreClassicSZ>=100 ||
						scoreClassicTT>=100 ) &&
					(	scoreNetworkIC>=100 ||
						scoreNetworkJL>=100 ||
						scoreNetworkSZ>=100 ||
						scoreNetworkTT>=100 ) &&
					(	scoreSerialIC>=100 ||
						scoreSerialJL>=100 ||
					    scoreSerialSZ>=100 ||
					    scoreSerialTT>=100 ) &&
					(	scoreChallengeIC>=100 ||
						scoreChallengeJL>=100 ||
						scoreChallengeSZ>=100 ||
						scoreChallengeTT>=100 )
					){
				achStatus[1] = 1;
				achDirty = true;
			}
			
			if(achStatus[2]==0 &&
					scoreClassicIC>=100 && scoreClassicJL>=100 && scoreClassicSZ>=100 && scoreClassicTT>=100 && 
					scoreNetworkIC>=100 && scoreNetworkJL>=100 && scoreNetworkSZ>=100 && scoreNetworkTT>=100 &&
					scoreSerialIC>=100 && scoreSerialJL>=100 && scoreSerialSZ>=100 && scoreSerialTT>=100 &&
					scoreChallengeIC>=100 && scoreChallengeJL>=100 && scoreChallengeSZ>=100 && scoreChallengeTT>=100
					){
				achStatus[2] = 1;
				achDirty = true;
			}
			
			// Requires all sixteen scores to reach 1000.
			if(achStatus[3]==0 &&
					scoreClassicIC>=1000 && scoreClassicJL>=1000 && scoreClassicSZ>=1000 && scoreClassicTT>=1000 && 
					scoreNetworkIC>=1000 && scoreNetworkJL>=1000 && scoreNetworkSZ>=1000 && scoreNetworkTT>=1000 &&
					scoreSerialIC>=1000 && scoreSerialJL>=1000 && scoreSerialSZ>=1000 && scoreSerialTT>=1000 &&
					scoreChallengeIC>=1000 && scoreChallengeJL>=1000 && scoreChallengeSZ>=1000 && scoreChallengeTT>=1000
					){
				achStatus[3] = 1;
				achDirty = true;
			}
			
			saveAchievementsToPrefs();
		}
	}
	
	/**
	 * Marks entry 4 on its first call; later calls only save.
	 */
	public static void detectClearAllAchievement(){
		if(achPrefs!=null){
			if(achStatus[4]==0){
				achStatus[4] = 1;
				achDirty = true;
			}
			
			saveAchievementsToPrefs();
		}
	}
	
	public static void detectClearLinesAchievement(int gameMode, int combo){
		if(achPrefs!=null){
			// Only exact combo values count: 4 sets entry 5 and 5 sets entry 6. Any other value
			// just saves.
			if(achStatus[5]==0 && combo==4){
				achStatus[5] = 1;
				achDirty = true;
			}
			if(achStatus[6]==0 && combo==5){
				achStatus[6] = 1;
				achDirty = true;
			}
			
			saveAchievementsToPrefs();
		}
	}
	
	public static void detectChallengeAchievement(int challengeLevel){
		if(achPrefs!=null){
			Log.i("detectChallengeAchievement",""+challengeLevel);
			// Levels must match exactly: 6, 11, 16 and 21 set entries 7 to 10, so any other level
			// sets nothing.
			if(achStatus[7]==0 && challengeLevel==6){
				achStatus[7] = 1;
				achDirty = true;
			}
			if(achStatus[8]==0 && challengeLevel==11){
				achStatus[8] = 1;
				achDirty = true;
			}
			if(achStatus[9]==0 && challengeLevel==16){
				achStatus[9] = 1;
				achDirty = true;
			}
			if(achStatus[10]==0 && challengeLevel==21){
				achStatus[10] = 1;
				achDirty = true;
			}
			
			saveAchievementsToPrefs();
		}
	}
}
