# script tile (field): a cue message
function main
    main.toCue 60 "前方有山贼出没，小心！"
    map.setState 3
