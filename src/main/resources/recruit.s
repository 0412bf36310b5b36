# recruiter (town): hire a partner after a duel
function init
    self.initSprite "/npc/man.png" "/npc/man.sprite"
    self.setName "客栈老板"
    self.setAlive true

function touchScript
    self.toDialogue 0 0 "这里有几位高手，想招募同伴就和他们比试一下吧。"
    main.setGameState 7
    map.setState 3
