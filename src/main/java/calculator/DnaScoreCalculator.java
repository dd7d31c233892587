package calculator;

import db.model.SocialInfluenceEntity;

import java.util.List;

public class DnaScoreCalculator {

    // DNA scores: the sum of the influence of the social accounts, 0 for none
    public static Double calculateDnaScores(List<?> influenceEntities) {
        double scores = 0;
        for (Object influenceEntity : influenceEntities) {
            scores += ((SocialInfluenceEntity) influenceEntity).getInfluence();
        }
        return scores;
    }
}
